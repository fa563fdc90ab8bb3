/*
 * Sets a new password for a verified user. onCreate reads the current user from appService and
 * picks the input bar background by verification state. The confirm button sends the stored
 * password and the stripped new key to appService.resetPassword through a task, and on success
 * returns RESULT_OK with an intent naming LoginActivity.
 */
package com.norsato.zhongyun.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.ClearEditText;
import com.norsato.tern.cache.CacheUtils;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.user.User;

/**
 * 设置密码
 */
public class SetKeyFirActivity extends FragmentBaseActivity implements
		View.OnClickListener {

	private View keyContainer;
	private ClearEditText keyEdit;
	private Button sureButton;

	private User user;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.user_set_key);

		initHeader("设置密码");

		keyEdit = (ClearEditText) findViewById(R.id.find_et_name);

		sureButton = (Button) findViewById(R.id.find_sure_btn);
		sureButton.setOnClickListener(this);
		keyContainer = findViewById(R.id.user_find_key);
		user = appService.getUser();

		// A missing or unverified user gets the rounded-top bar drawable instead.
		if (null != user && user.isVerified()) {
			keyContainer.setBackgroundResource(R.drawable.bar_white);
		} else {
			keyContainer.setBackgroundResource(R.drawable.bar_white_up_rnd);
		}
	}

	@Override
	public void onClick(View v) {
		// Stripped on every click, but used only when the confirm button was pressed.
		String key = AppUtil.stripSpaces(keyEdit.getEditableText());
		if (sureButton == v) {
			if (CacheUtils.isEmpty(key)) {
				keyEdit.shake(CacheUtils.toText(keyEdit.getHint()));
			} else {
				// A missing or unverified user gets no request and no message; the click does
				// nothing.
				if (null != user && user.isVerified()) {
					new SetKeyFirTask(this).execute(new String[]{user.getPassword(), key});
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

	final class SetKeyFirTask extends BaseTask {

		public SetKeyFirTask(Activity parent) {
			super(parent, "设置中...", true, false);

		}

		@Override
		protected final Object doInBackground(Object... args) {
			String[] strs = (String[]) args;
			// args is the two-element array from onClick: stored password first, new key second.
			return appService.resetPassword(strs[0], strs[1]);
		}

		@Override
		protected final void onSuccess() {
			showToast("设置成功");
			Intent intent = new Intent(SetKeyFirActivity.this, LoginActivity.class);
			finishWithResult(RESULT_OK, intent);
		}
	}
}
