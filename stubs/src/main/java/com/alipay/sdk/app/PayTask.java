/*
 * Stand-in for the Alipay SDK's PayTask, for running the app without that SDK. It answers unpaid
 * (resultStatus 6001, cancelled) unless a test has called stubs.Payments.setPaid(true) (9000).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import stubs.Payments;

public class PayTask {

	public PayTask(Activity activity) {
	}

	/** Pays the order string and returns the outcome as resultStatus={code};memo={};result={}. */
	public String pay(String orderInfo) {
		// Answers at once, showing no Alipay pay screen.
		String status = Payments.answer(orderInfo) ? "9000" : "6001";
		return "resultStatus={" + status + "};memo={};result={}";
	}
}
