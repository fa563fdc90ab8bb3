/*
 * Changes the signed-in user's password. onClick checks the three fields in order, then runs
 * appService.changePassword through a task with the old key and the confirmed new key. On success
 * it shows a toast, opens MoreActivity and finishes this screen.
 */
package com.norsato.zhongyun.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.ClearEditText;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.user.User;

/**
 * 修改密码,第二处
 */
public class SetKeySecActivity extends FragmentBaseActivity implements
		View.OnClickListener {

	private ClearEditText oldKeyEdit;
	private ClearEditText newKeyEdit;
	private ClearEditText confirmKeyEdit;
	private Button sureButton;

	private User user;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.set_key_sec_view);

		initHeader("设置密码");

		oldKeyEdit = (ClearEditText) findViewById(R.id.find_et_old);
		newKeyEdit = (ClearEditText) findViewById(R.id.find_et_new_one);
		confirmKeyEdit = (ClearEditText) findViewById(R.id.find_et_new_two);

		sureButton = (Button) findViewById(R.id.find_sure_btn);
		sureButton.setOnClickListener(this);

		user = appService.getUser();

	}

	@Override
	public void onClick(View v) {
		if (sureButton == v) {
			String oldKey = AppUtil.stripSpaces(oldKeyEdit.getEditableText());
			String newKey = AppUtil.stripSpaces(newKeyEdit.getEditableText());
			String confirmKey = AppUtil.stripSpaces(confirmKeyEdit.getEditableText());

			// Checks stop at the first empty field, which shakes with its hint; the two new
			// entries must match next, and only then is the request sent. Example: old "a", new
			// "b", confirm "c" gives the mismatch toast and no request.
			if (CacheUtils.isEmpty(oldKey)) {
				oldKeyEdit.shake(CacheUtils.toText(oldKeyEdit.getHint()));
			} else if (CacheUtils.isEmpty(newKey)) {
				newKeyEdit.shake(CacheUtils.toText(newKeyEdit.getHint()));
			} else if (CacheUtils.isEmpty(confirmKey)) {
				confirmKeyEdit.shake(CacheUtils.toText(confirmKeyEdit.getHint()));
			} else if (!newKey.equals(confirmKey)) {
				AppUtil.showToast(SetKeySecActivity.this,"哎呀，两次输入的密码不一样喔", Toast.LENGTH_SHORT);
			} else {
				// With no user from appService nothing is sent and no message shows.
				if (null != user) {
					// confirmKey equals newKey at this point, so passing either gives the same
					// request.
					new SetKeySecTask(this).execute(new String[]{oldKey, confirmKey});
				}
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Back reports RESULT_CANCELED with no data.
		finishWithResult(RESULT_CANCELED, null);
		super.onBackPressed();
	}

	final class SetKeySecTask extends BaseTask {

		public SetKeySecTask(Activity parent) {
			super(parent, "设置中...", true, false);

		}

		@Override
		protected final Object doInBackground(Object... args) {
			String[] strs = (String[]) args;
			// args holds the old key first, then the new key.
			return appService.changePassword(strs[0], strs[1]);
		}

		@Override
		protected final void onSuccess() {
			showToast("设置成功");
			Intent intent = new Intent(SetKeySecActivity.this, MoreActivity.class);
			startActivityAnimated(intent, false);
			finish();
		}
	}
}
