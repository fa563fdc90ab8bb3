/*
 * Splits a payment result on semicolons into key=value fields and strips one pair of braces from
 * each value. It keeps only the resultStatus value, which the is-methods compare with fixed status
 * codes.
 */
package com.norsato.pay;

/**
 * Reads the string that Alipay's PayTask.pay returns, resultStatus={code};memo={text};result={text},
 * and tells its outcome from the resultStatus code (the other fields are not read).
 */
public final class PayResultParser {
	private static final String SUCCESS = "9000";
	private static final String PROCESSING = "8000";
	private static final String FAILED = "4000";
	private static final String CANCELED = "6001";
	private static final String NETWORK_ERROR = "6002";

	/**
	 * Stays null for null input or for text without a resultStatus field, so every is-method then
	 * returns false.
	 */
	private String resultStatus;

	public PayResultParser(String text) {
		if (text == null)
			return;
		for (String field : text.split(";")) {
			int eq = field.indexOf('=');
			if (eq < 0)
				continue;
			String key = field.substring(0, eq).trim();
			String value = field.substring(eq + 1).trim();
			// Only a value that both starts and ends with a brace is unwrapped: "{9000}" becomes
			// "9000", while a bare "9000" is kept as it is.
			if (value.startsWith("{") && value.endsWith("}"))
				value = value.substring(1, value.length() - 1);
			if (key.equals("resultStatus"))
				resultStatus = value;
		}
	}

	public boolean isSuccess() {
		return SUCCESS.equals(resultStatus);
	}

	public boolean isProcessing() {
		return PROCESSING.equals(resultStatus);
	}

	public boolean isFailed() {
		return FAILED.equals(resultStatus);
	}

	public boolean isCanceled() {
		return CANCELED.equals(resultStatus);
	}

	public boolean isNetworkError() {
		return NETWORK_ERROR.equals(resultStatus);
	}
}
