/*
 * Stand-in for the UnionPay pay plug-in's launcher, for running the app without the plug-in. It opens
 * the stand-in PayPluginActivity for a result, which answers unpaid unless a test has called
 * stubs.Payments.setPaid(true).
 */
package com.payplugin;

import android.app.Activity;
import android.content.Intent;

public final class PayPluginLauncher {
	/** The request code under which the plug-in's answer reaches the caller's onActivityResult. */
	static final int REQUEST_PAY = 10;

	private PayPluginLauncher() {
	}

	/** Starts paying payCode; returns 0 when the plug-in was started (-1 would mean not installed). */
	public static int startPay(Activity activity, String payCode, String mode) {
		Intent intent = new Intent(activity, PayPluginActivity.class);
		intent.putExtra(PayPluginActivity.EXTRA_PAY_CODE, payCode);
		activity.startActivityForResult(intent, REQUEST_PAY);
		return 0;
	}
}
