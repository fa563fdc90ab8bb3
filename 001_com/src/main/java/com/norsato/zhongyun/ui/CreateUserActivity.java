/*
 * Registers a user by phone number and a verification code. Pressing the verify button requests a
 * code, stores the request time under "reset_pass_verify" in preferences and locks the button
 * behind a 60-second countdown. onCreate reads that stored time back, so reopening the screen
 * resumes the countdown where it left off. The register button sends the phone and code through
 * UserRegisterTask, which after success either leads to SetKeyFirActivity or returns RESULT_OK to
 * the caller.
 */
package com.norsato.zhongyun.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.ClearEditText;
import com.norsato.zhongyun.R;

public class CreateUserActivity extends FragmentBaseActivity implements View.OnClickListener {

	private TextView verifyButton;
	private Button registerButton;
	private ClearEditText phoneInput;
	private ClearEditText codeInput;
	/**
	 * Countdown that keeps the verify button locked and shows the seconds left before a new code
	 * can be requested.
	 */
	private ResendCountDown countDown;

    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register);
		initHeader("注册");
		this.verifyButton = ((TextView) this.findViewById(R.id.user_verify_btn));
		this.verifyButton.setOnClickListener(this);
		this.registerButton = ((Button) this.findViewById(R.id.user_register_btn));
		this.registerButton.setOnClickListener(this);
		
		this.phoneInput = ((ClearEditText) this.findViewById(R.id.user_register_phone));
		this.codeInput = ((ClearEditText) this.findViewById(R.id.user_register_verify));
		// Example: a code requested 20 seconds ago gives 60000 - 20000 = 40000 ms, so a 40-second
		// countdown starts; with no stored time the default of 0 makes the span negative and no
		// countdown starts.
		long span = 60000L - (System.currentTimeMillis() - preferences.getLong("reset_pass_verify", 0L));
		// Only a remaining span above one second restarts the countdown; anything shorter leaves
		// the button usable.
		if(span > 1000L) {
			countDown = new ResendCountDown(span);
			countDown.start();
			verifyButton.setClickable(false);
		}
	}

	public void onClick(View view) {
		String phone = AppUtil.stripSpaces(phoneInput.getEditableText());
		String code = AppUtil.stripSpaces(codeInput.getEditableText());
		// Both buttons share this phone check: an empty field shakes with its hint, and a
		// malformed number shakes with its own message.
		if (CacheUtils.isEmpty(phone))
			phoneInput.shake(CacheUtils.toText(phoneInput.getHint()));
		else if (!AppUtil.isMobileNumber(phone)) {
			phoneInput.shake("再仔细检查一下手机号有没有写错吧");
		} else if (this.verifyButton == view) {
				if (this.isOffline())
					AppUtil.showToast(this, "咳咳~亲，检查您的网络是否连接", Toast.LENGTH_SHORT);
				else {
					new VerifyCodeTask(this).execute(new String[]{phone});
					// The timestamp is saved as soon as the request starts, so the 60-second lock
					// holds even if the request later fails.
					preferences.edit()
							.putLong("reset_pass_verify", System.currentTimeMillis())
							.commit();
					countDown = new ResendCountDown(60000L);
					countDown.start();
					verifyButton.setClickable(false);
				}
			} else if(registerButton == view) {
				if (this.isOffline())
					AppUtil.showToast(this, "咳咳~亲，检查您的网络是否连接", Toast.LENGTH_SHORT);
				else if (CacheUtils.isEmpty(code))
					codeInput.shake(CacheUtils.toText(codeInput.getHint()));
				else
					new UserRegisterTask(this).setCredentials(
						phone, code).execute(new String[]{""});
			}
	}

	public void onBackPressed() {
		// Reports RESULT_CANCELED to the caller before the default back handling closes the
		// screen.
		this.finishWithResult(FragmentBaseActivity.RESULT_CANCELED, null);
		super.onBackPressed();
	}

	final class VerifyCodeTask extends BaseTask {

		String verifyMessage;
		
		public VerifyCodeTask(Activity activity) {
			super(activity, "获取中..", true, false);
		}
		protected final Object doInBackground(Object[] params) {
			String[] values = (String[]) params;
			verifyMessage = appService.requestVerifyCode(values[0]);
			// Success means the service returned a non-empty message, which onSuccess then shows
			// as a toast.
			return !CacheUtils.isEmpty(verifyMessage);
		}
		protected final void onSuccess() {
			showToast(verifyMessage);
		}
	}
	
	final class UserRegisterTask extends BaseTask {

		private String code;
		private String phone;

		public UserRegisterTask(Activity activity) {
			super(activity, "注册中..", true, false);
		}
		protected final Object doInBackground(Object[] params) {
			// The service's return value is passed on unchanged as the task result.
			return appService.registerByPhone(phone, code);
		}

		public final UserRegisterTask setCredentials(String phone, String code) {
			this.code = code;
			this.phone = phone;
			return this;
		}
		protected final void onSuccess() {
			showToast("注册成功");
			// A user that still needs a key is sent to SetKeyFirActivity. Otherwise the caller
			// gets RESULT_OK.
			if(!appService.getUser().hasPassword()) {
		    	Intent setKeyIntent = new Intent(CreateUserActivity.this, SetKeyFirActivity.class);
				startActivityAnimated(setKeyIntent, false);
		    	finish();
			} else {
				setResult(RESULT_OK);
				finish();
				animateBack();
			}
	    }
	}
	
	private final class ResendCountDown extends CountDownTimer {

		public ResendCountDown(long time) {
			super(time, 1000L);
		}
		/**
		 * Restores the button's label and clickability once the countdown ends.
		 */
		public final void onFinish() {
			verifyButton.setText("重新发送");
			verifyButton.setClickable(true);
		}
		public final void onTick(long millis) {
			// Whole seconds come from integer division, so 39500 ms shows "39" followed by the
			// grey resend label.
			verifyButton.setText(Html.fromHtml(new StringBuilder(
					String.valueOf(millis / 1000L)).append(AppUtil.colorText("  重新发送", "#9f9f9f")).toString()));
		}
	}
}
