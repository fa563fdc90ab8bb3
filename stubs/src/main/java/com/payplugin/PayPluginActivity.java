/*
 * Stand-in for the UnionPay pay plug-in's screen, for running the app without the plug-in. It returns
 * at once with the extra pay_result "cancel" (unpaid), or "success" if a test has called
 * stubs.Payments.setPaid(true).
 */
package com.payplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import stubs.Payments;

public class PayPluginActivity extends Activity {
	static final String EXTRA_PAY_CODE = "pay_code";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean paid = Payments.answer(getIntent().getStringExtra(EXTRA_PAY_CODE));
		setResult(RESULT_OK, new Intent().putExtra("pay_result", paid ? "success" : "cancel"));
		finish();
	}
}
