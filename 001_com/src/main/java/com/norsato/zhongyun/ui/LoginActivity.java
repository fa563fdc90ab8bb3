/*
 * Login screen that checks the typed account and password, then runs LoginTask, which asks
 * SystemManager to verify the credentials on a background thread. On success it binds the user and
 * finishes with RESULT_OK; on failure it shows toasts. Two links open the reset-password and
 * registration screens for a result, and a successful registration closes this screen as well.
 */
package com.norsato.zhongyun.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.ClearEditText;
import com.norsato.zhongyun.R;

public class LoginActivity extends FragmentBaseActivity implements
		View.OnClickListener {

	private ClearEditText accountInput;
	private ClearEditText passwordInput;
	private Button loginButton;
	private TextView findKeyView;
	private TextView registerView;

	/**
	 * These codes differ from the base class's loginRequestCode (1000), so onActivityResult can
	 * tell the results apart.
	 */
	private final int registerRequestCode = 1001;
	private final int findKeyRequestCode = 1002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_login);
		initHeader("登录");

		loginButton = (Button) findViewById(R.id.user_login_btn);
		loginButton.setOnClickListener(this);
		findKeyView = (TextView) findViewById(R.id.user_login_findkey);
		findKeyView.setOnClickListener(this);
		registerView = (TextView) findViewById(R.id.user_login_register);
		registerView.setOnClickListener(this);
		accountInput = (ClearEditText) findViewById(R.id.et_loginname);
		passwordInput = (ClearEditText) findViewById(R.id.et_password);
	}

	@Override
	public void onClick(View v) {
		if (loginButton == v) {
			String account = AppUtil
					.stripSpaces(accountInput.getEditableText());
			String password = AppUtil.stripSpaces(passwordInput
					.getEditableText());
			// An empty account shakes the field with its hint text, and nothing further is
			// checked.
			if (CacheUtils.isEmpty(account)) {
				accountInput.shake(CacheUtils.toText(accountInput
						.getHint()));
			} else {
				if (!CacheUtils.isEmpty(AppUtil.checkUserName(account)))
					accountInput.shake(AppUtil.checkUserName(account));
				if (CacheUtils.isEmpty(password)) {
					passwordInput.shake(CacheUtils.toText(passwordInput
							.getHint()));
				} else
					new LoginTask(this).execute(new String[] { account, password });
			}
		} else if (findKeyView == v) {
			startActivityForResult(new Intent(this, ResetPassActivity.class),
					findKeyRequestCode);
		} else if (registerView == v) {
			startActivityForResult(
					new Intent(this, CreateUserActivity.class),
					registerRequestCode);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a registration that returns RESULT_OK closes the login screen; results from the
		// reset-password screen are ignored.
		if (registerRequestCode == requestCode && RESULT_OK == resultCode) {
			finish();
			animateBack();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private final class LoginTask extends BaseTask {

		private String account = "";

		public LoginTask(Activity activity) {
			// The dialog cannot be cancelled, so it stays on screen until the credential check
			// returns.
			super(activity, "登录中...", true, false);
		}

		@Override
		protected final Object doInBackground(Object... params) {
			String[] values = (String[]) params;
			account = values[0];
			String password = values[1];
			return appService.checkCredential(account, password);
		};

		@Override
		protected final void onSuccess() {
			showToast("登录成功");
			appService.bindUser(appService.getUser());
			
			// The intent naming MoreActivity goes back to the caller as result data; this screen
			// does not start it.
			finishWithResult(
					Activity.RESULT_OK,
					new Intent(LoginActivity.this, MoreActivity.class));
		}

		@Override
		protected final void onFailure() {
			// When offline, two toasts are shown: first the network message, then the general
			// failure message.
			if (isOffline())
				showToast("喔~没有网络");

			showToast("登录失败");
		};
	}
}
