/*
 * Changes the logged-in user's password given the old and the new one. A submit click checks the
 * network, requires both fields to be non-blank after stripping spaces, and starts ResetPwdTask
 * with them. On success the task writes the new password and the current date into the stored
 * User, saves it through appService and finishes with RESULT_OK and an intent for MoreActivity.
 */
package com.norsato.zhongyun.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.ClearEditText;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.user.User;

import java.util.Date;

public class ResetPwdNewActivity extends FragmentBaseActivity
		implements View.OnClickListener {

	private Button submitButton;
	private ClearEditText oldPassEdit;
	private ClearEditText newPassEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_reset_key_new);
		initHeader("重置密码");
		this.oldPassEdit = ((ClearEditText) findViewById(R.id.user_new_reset_old_key));

		this.newPassEdit = ((ClearEditText) findViewById(R.id.user_new_reset_new_key));

		this.submitButton = ((Button) findViewById(R.id.user_reset_sure_btn));
		this.submitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The network is checked before the fields, so no field message appears while offline.
		if (v == this.submitButton)
			if (isOffline()) {
				AppUtil.showToast(this, "您的网络不太好，请您检查一下网络状态", Toast.LENGTH_SHORT);
			} else {
				Editable oldEditable = this.oldPassEdit.getEditableText();
				Editable newEditable = this.newPassEdit.getEditableText();
				String oldValue = AppUtil.stripSpaces(oldEditable);
				String newValue = AppUtil.stripSpaces(newEditable);
				if (CacheUtils.isBlank(oldValue)) {
					this.oldPassEdit.shake(CacheUtils
							.toText(this.oldPassEdit.getHint()));
				} else if (CacheUtils.isBlank(newValue)) {
					this.newPassEdit.shake(CacheUtils
							.toText(this.newPassEdit.getHint()));
				} else {
					ResetPwdTask task = new ResetPwdTask(this);

					// doInBackground reads the old password as pl[0] and the new one as pl[1].
					task.execute(new String[] { oldValue, newValue });
				}
			}
	}

	@Override
	public void onBackPressed() {
		// The canceled result is set before the default back handling finishes the screen.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	final class ResetPwdTask extends BaseTask {
		public ResetPwdTask(Activity activity) {
			super(activity, "提交中...", true, true);
		}

		@Override
		protected final Object doInBackground(Object... param) {
			String[] pl = (String[]) param;
			return ResetPwdNewActivity.this.appService.changePassword(pl[0],
					pl[1]);
		}

		@Override
		protected final void onSuccess() {
			ResetPwdNewActivity.this.showToast("重置密码成功");
			User user = ResetPwdNewActivity.this.appService.getUser();
			// The password is read again from the field and stripped the same way as when it was
			// sent.
			user.setPassword( AppUtil
					.stripSpaces( ResetPwdNewActivity.this.newPassEdit
							.getEditableText()));
			user.setDate(new Date());
			user.refreshTimestamps();
			user.flush();

			ResetPwdNewActivity.this.appService.saveUser(user);
			ResetPwdNewActivity.this.finishWithResult(RESULT_OK, new Intent(ResetPwdNewActivity.this,
					MoreActivity.class));
		}

		@Override
		protected final void onFailure() {
			ResetPwdNewActivity.this.showToast("重置密码失败");
		}
	}
}
