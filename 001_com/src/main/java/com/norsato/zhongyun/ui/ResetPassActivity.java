/*
 * Resets a forgotten password through a phone verification code. The verify button asks appService
 * to send a code to the entered number, records the send time in preferences and locks itself for
 * 60 seconds behind a countdown. onCreate reads that time back, so the lock survives leaving and
 * reopening the screen. The submit button checks the new password, its confirmation and the code,
 * then runs ResetPassTask, which finishes with RESULT_OK on success. Both buttons first require a
 * valid mobile number.
 */
package com.norsato.zhongyun.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.ClearEditText;
import com.norsato.zhongyun.R;

public class ResetPassActivity extends FragmentBaseActivity
		implements View.OnClickListener {
	private Button submitButton;
	private ClearEditText newPassEdit;
	private ClearEditText confirmPassEdit;
	private ClearEditText codeEdit;
	private ClearEditText mobileEdit;
	private TextView verifyButton;
	private ResetPassActivity.VerifyCountDownTimer verifyTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_reset_key);
		initHeader("找回密码");
		this.mobileEdit = ((ClearEditText) findViewById(R.id.reset_key_mobile));

		this.submitButton = ((Button) findViewById(R.id.reset_sure_btn));
		this.submitButton.setOnClickListener(this);
		this.newPassEdit = ((ClearEditText) findViewById(R.id.reset_key));
		this.confirmPassEdit = ((ClearEditText) findViewById(R.id.rest_key_again));
		this.codeEdit = ((ClearEditText) findViewById(R.id.rest_key_code));
		this.verifyButton = ((TextView) findViewById(R.id.user_verify_btn));
		this.verifyButton.setOnClickListener(this);
		// 0 when no code has been sent, which leaves millis far above the timeout so no timer
		// starts.
		long lastAttemptDone = this.preferences.getLong("reset_pass_verify", 0L);
		long now = System.currentTimeMillis();
		long millis = now - lastAttemptDone;
		long timeout = 60000;
		// Resumes the lock only if more than a second remains. A code sent 45 s ago gives millis
		// 45000 and a 15000 ms countdown; one sent 59.5 s ago leaves 500 ms and the button stays
		// usable.
		if (timeout - millis > 1000L) {
			this.verifyTimer = new ResetPassActivity.VerifyCountDownTimer(
					timeout - millis);
			this.verifyTimer.start();
			this.verifyButton.setClickable(false);
		}
	}

	@Override
	public void onBackPressed() {
		// Back ends the screen with RESULT_CANCELED and no data.
		finishWithResult(RESULT_CANCELED, null);
	}

	@Override
	public void onClick(View v) {
		// The mobile check covers both buttons, so neither action runs for an invalid number.
		String mobile = CacheUtils.toText(this.mobileEdit.getText());
		if (!AppUtil.isMobileNumber(mobile)) {
			AppUtil.showToast(this, "请输入有效的手机号码", Toast.LENGTH_SHORT);
			return;
		}
		if (this.submitButton == v) {
			Editable newPass = this.newPassEdit.getEditableText();
			String newPassValue = AppUtil.stripSpaces(newPass);
			// The checks stop at the first failure: blank fields shake with their hint, and a
			// short or mismatched password shows a toast.
			if (CacheUtils.isBlank(newPassValue)) {
				this.newPassEdit.shake(CacheUtils
						.toText(this.newPassEdit.getHint()));
			} else if (newPassValue.length() < 6) {
				AppUtil.showToast(this, "新密码长度不能少于6位", Toast.LENGTH_SHORT);
			} else {
				Editable confirmNew = this.confirmPassEdit.getEditableText();
				String confirmNewValue = AppUtil.stripSpaces(confirmNew);
				if (CacheUtils.isBlank(confirmNewValue)) {
					this.confirmPassEdit.shake(CacheUtils
							.toText(this.confirmPassEdit.getHint()));
				} else if (!newPassValue.equals(confirmNewValue)) {
					AppUtil.showToast(this, "两次输入的密码不一致", Toast.LENGTH_SHORT);
				} else {
					Editable code = this.codeEdit.getEditableText();
					String codeValue = AppUtil.stripSpaces(code);
					if (CacheUtils.isBlank(codeValue)) {
						this.codeEdit.shake(CacheUtils.toText(this.codeEdit
								.getHint()));
					} else {
						ResetPassTask task = new ResetPassTask(mobile);

						// Order matters: doInBackground reads the new password as pl[0] and the
						// code as pl[1].
						task.execute(new String[] { newPassValue, codeValue });
					}
				}
			}
		} else if (this.verifyButton == v) {
			SendCodeTask task = new SendCodeTask(mobile);
			task.execute(new String[0]);
			// The send time is stored as soon as the task starts, so onCreate restores the lock
			// whether or not the send succeeds.
			this.preferences.edit()
					.putLong("reset_pass_verify", System.currentTimeMillis())
					.commit();
			this.verifyTimer = new ResetPassActivity.VerifyCountDownTimer(60000);
			this.verifyTimer.start();
			this.verifyButton.setClickable(false);
		}
	}

	private final class VerifyCountDownTimer extends CountDownTimer {
		public VerifyCountDownTimer(long millisInFuture) {
			// Ticks once a second.
			super(millisInFuture, 1000L);
		}

		@Override
		public final void onTick(long millisUntilFinished) {
			// Shows whole seconds left, rounded down, followed by a grey resend label; 14999 ms
			// shows 14.
			ResetPassActivity.this.verifyButton.setText(Html.fromHtml(millisUntilFinished / 1000L
					+ AppUtil.colorText("  重新发送", "#9f9f9f")));

		}

		@Override
		public final void onFinish() {
			ResetPassActivity.this.verifyButton
					.setText("重新发送");
			ResetPassActivity.this.verifyButton.setClickable(true);
		}
	}

	private final class ResetPassTask extends BaseTask {
		String phone;

		public ResetPassTask(String phone) {
			super(ResetPassActivity.this, "密码重置中", true, true);
			this.phone = phone;
		}

		@Override
		protected final Object doInBackground(Object... args) {
			String[] pl = (String[]) args;
			return ResetPassActivity.this.appService.resetPassword(this.phone,
					pl[0], pl[1]);
		}

		@Override
		protected final void onSuccess() {
			ResetPassActivity.this.showToast("密码重置成功");
			ResetPassActivity.this.finishWithResult(RESULT_OK, new Intent(ResetPassActivity.this,
					LoginActivity.class));
			ResetPassActivity.this.finish();
		}
	}

	private final class SendCodeTask extends BaseTask {
		String phone;

		public SendCodeTask(String phone) {
			super(ResetPassActivity.this, "验证码获取中...", true, false);
			this.phone = phone;
		}

		@Override
		protected final Object doInBackground(Object... param) {
			return ResetPassActivity.this.appService.sendResetCode(this.phone);
		}

		@Override
		protected final void onSuccess() {
			ResetPassActivity.this.showToast("发送成功");
		}
	}
}
