/*
 * Password-recovery screen that checks an email address and a picture verification code, then
 * submits both to SystemManager. LoadVerifyCodeTask fetches a KeyData that holds a key and image
 * bytes. The key is kept in verifyKey, and the bytes are decoded into the image shown, which the
 * user can tap to fetch a new one. Submitting sends the email, the typed code and the current
 * verifyKey through SubmitFindKeyTask. On success the screen opens LoginActivity and closes
 * itself; every network action starts only when a network is available.
 */
package com.norsato.zhongyun.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.norsato.tern.cache.CacheUtils;
import com.norsato.ui.app.AppUtil;
import com.norsato.ui.app.ClearEditText;
import com.norsato.zhongyun.R;
import com.norsato.zhongyun.system.KeyData;

public class FindKeyNewActivity extends FragmentBaseActivity implements
		View.OnClickListener {

	private ClearEditText nameInput;
	private ClearEditText verifyInput;
	private ImageView verifyImage;
	private Button submitButton;
	
	private Bitmap verifyBitmap;
	private KeyData verifyInfo;
	/**
	 * Key of the code image currently shown. It is null until a load succeeds, and both the
	 * refresh request and the submit request send it.
	 */
	private String verifyKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_find_key);
		initHeader("找回密码");

		nameInput = (ClearEditText) findViewById(R.id.user_find_name);
		verifyInput = (ClearEditText) findViewById(R.id.user_find_verify);
		verifyImage = (ImageView) findViewById(R.id.user_verify_img);
		verifyImage.setOnClickListener(this);
		submitButton = (Button) findViewById(R.id.user_find_btn);
		submitButton.setOnClickListener(this);

		// The first load sends an empty key, because no image has been fetched yet.
		if (!isOffline())
			new LoadVerifyCodeTask(this).execute(new String[] { "" });
		else
			AppUtil.showToast(this,
					"您的网络不太好，请检查您的网络~", Toast.LENGTH_SHORT);
	}

	@Override
	public void onClick(View v) {
		if (v == verifyImage) {
			if (!isOffline())
				new LoadVerifyCodeTask(this).execute(new String[] { verifyKey });
			else
				AppUtil.showToast(this,
						"您的网络不太好，请检查您的网络~", Toast.LENGTH_SHORT);
		} else if (v == submitButton) {
			String name = AppUtil.stripSpaces(nameInput.getEditableText());
			String code = AppUtil.stripSpaces(verifyInput.getEditableText());

			// The checks run in order and stop at the first failure: empty email, then badly
			// formed email, then empty code. Each failure shakes the field it concerns.
			if (CacheUtils.isEmpty(name)) {
				nameInput.shake(CacheUtils.toText(nameInput.getHint()));
			} else if (!AppUtil.isEmail(name)) {
				nameInput.shake("再仔细检查一下邮箱有没有错误");
			} else if (CacheUtils.isEmpty(code)) {
				verifyInput.shake(CacheUtils.toText(verifyInput.getHint()));
			} else {
				if (!isOffline())
					new SubmitFindKeyTask(this).execute(new String[] { name, code, verifyKey });
				else
					AppUtil.showToast(this,
							"您的网络不太好，请检查您的网络~", Toast.LENGTH_SHORT);
			}
		}

	}

	final class LoadVerifyCodeTask extends BaseTask {

		/**
		 * This field shadows the activity's verifyInfo; onSuccess copies it to the activity only
		 * after a load succeeds.
		 */
		private KeyData verifyInfo;

		public LoadVerifyCodeTask(Activity activity) {
			super(activity, "加载中...", true, true);
		}

		@Override
		protected final Object doInBackground(Object... params) {
			String key = ((String[]) params)[0];
			verifyInfo = appService.getKeyData(key);

			return verifyInfo != null;
		};

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			if (verifyBitmap != null) {
				// The image view is cleared before the bitmap is recycled, so the view never draws
				// a recycled bitmap.
				verifyImage.setImageBitmap(null);
				verifyBitmap.recycle();
				verifyBitmap = null;
			}
			// The image is disabled so a tap cannot start a second load while this one runs. Both
			// onSuccess and onFailure enable it again.
			verifyImage.setEnabled(false);
		};

		@Override
		protected final void onSuccess() {
			verifyImage.setEnabled(true);
			FindKeyNewActivity.this.verifyInfo = verifyInfo;
			verifyKey = FindKeyNewActivity.this.verifyInfo.getKey();
			// Decodes the whole byte array, from offset 0 up to its length.
			verifyBitmap = BitmapFactory.decodeByteArray(
					FindKeyNewActivity.this.verifyInfo.getData(), 0,
					FindKeyNewActivity.this.verifyInfo.getData().length);
			verifyImage.setImageBitmap(verifyBitmap);
		}

		@Override
		protected final void onFailure() {
			verifyImage.setEnabled(true);
			showToast("加载验证码信息失败");
			verifyImage.setBackgroundResource(R.drawable.style_btn_load_again);
		};

	}

	final class SubmitFindKeyTask extends BaseTask {

		public SubmitFindKeyTask(Activity activity) {
			super(activity, "提交中...", true, true);
		}

		@Override
		protected final Object doInBackground(Object... params) {
			String[] values = (String[]) params;
			String email = values[0];
			String verifyCode = values[1];
			String verifyKey = values[2];
			return appService.findPassword(email, verifyCode,
					verifyKey);
		};

		@Override
		protected final void onSuccess() {
			showToast("邮件发送成功，请登录您的邮箱查看密码~");
			verifyImage.setEnabled(false);
			// Passing back=true plays the backward transition, even though a new screen is being
			// opened.
			startActivityAnimated(new Intent(FindKeyNewActivity.this, LoginActivity.class), true);
			finish();
		}

		@Override
		protected final void onFailure() {
			showToast("邮件发送失败，请重试~");
			verifyImage.setEnabled(true);
		};
	}

}
