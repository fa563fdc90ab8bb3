/*
 * Registers a user by email, password and nickname. onClick validates the fields in order and
 * stops at the first failure, shaking that field or showing a toast. Only then, and only for the
 * register button while online, does it run NewUserRegisterTask. On success that task opens
 * MoreActivity and closes this screen.
 */
package com.norsato.zhongyun.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.ClearEditText;
import com.norsato.zhongyun.R;

public class CreateUserNewActivity extends FragmentBaseActivity implements
		View.OnClickListener {

	private Button registerButton;
	private ClearEditText emailInput;
	private ClearEditText passwordInput;
	private ClearEditText checkPasswordInput;
	private ClearEditText nicknameInput;

    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_user_new);
		initHeader("注册");
		this.registerButton = ((Button) this.findViewById(R.id.create_user_new_submit));
		this.registerButton.setOnClickListener(this);
		this.emailInput = ((ClearEditText) this.findViewById(R.id.create_user_new_email));
		this.passwordInput = ((ClearEditText) this
				.findViewById(R.id.create_user_new_password));
		this.checkPasswordInput = ((ClearEditText) this
				.findViewById(R.id.create_user_new_check_password));
		this.nicknameInput = ((ClearEditText) this
				.findViewById(R.id.create_user_nickname));
	}

	public void onClick(View view) {
		String email = AppUtil.stripSpaces(this.emailInput.getEditableText());
		String password = AppUtil.stripSpaces(this.passwordInput
				.getEditableText());
		String checkPassword = AppUtil.stripSpaces(this.checkPasswordInput
				.getEditableText());
		String nickname = AppUtil
				.stripSpaces(this.nicknameInput.getEditableText());
		// Checks run in order: email present, email format, password present, confirmation
		// present, then the two passwords equal. The nickname is not checked and is sent as typed.
		if (CacheUtils.isEmpty(email))
			this.emailInput.shake(CacheUtils
					.toText(this.emailInput.getHint()));
		else if (!AppUtil.isEmail(email)) {
			this.emailInput.shake("再仔细检查一下邮箱有没有错误");
		} else if (CacheUtils.isEmpty(password))
			this.passwordInput.shake(CacheUtils
					.toText(this.passwordInput.getHint()));
		else if (CacheUtils.isEmpty(checkPassword))
			this.checkPasswordInput.shake(CacheUtils
					.toText(this.checkPasswordInput.getHint()));
		else if (!password.equals(checkPassword)) {
			AppUtil.showToast(this, "两次输入的密码不一致喔~", Toast.LENGTH_SHORT);
		} else {
			// Validation runs before the view check, so a click from any other view still shows
			// validation feedback but never submits.
			if (registerButton == view) {
				if (this.isOffline())
					AppUtil.showToast(this,
							"咳咳~亲，检查您的网络是否连接", Toast.LENGTH_SHORT);
				else {
					// checkPassword is sent as the password, and it equals password at this point.
					new NewUserRegisterTask(this).setCredentials(
							email, checkPassword, nickname).execute(
							new String[] { "" });
				}
			}
		}
	}

	final class NewUserRegisterTask extends BaseTask {

		private String password;
		private String email;
		private String nickname;
		public NewUserRegisterTask(Activity activity) {
			super(activity, "注册中..", true, false);
		}
		protected final Object doInBackground(Object[] params) {
			// The service's return value is passed on unchanged as the task result.
			return appService.registerByEmail(this.email, this.password, this.nickname);
		}

		public final NewUserRegisterTask setCredentials(String email,
				String password, String nickname) {
			this.email = email;
			this.password = password;
			this.nickname = nickname;
			return this;
		}
		protected final void onSuccess() {
			showToast("注册成功");
			appService.getUser();
			// Opens MoreActivity and then finishes, so back from there does not return to the
			// registration form.
			startActivityAnimated(new Intent(CreateUserNewActivity.this, MoreActivity.class), true);
	    	finish();
	    }
	}

}
