/*
 * Stand-in support, for running the app without its payment SDKs: the one answer shared by the
 * WeChat pay, Alipay PayTask and UnionPay plug-in stand-ins, and the record of what they were handed.
 */
package stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The payment stand-ins answer unpaid unless a test has called {@link #setPaid(boolean)}. Each hands
 * {@link #answer(String)} the reference of the pay form the app gave it (Alipay: the whole order
 * string; UnionPay plug-in: the pay code; WeChat: PayReq.prepayId), so that the backend stand-in can
 * check with {@link #isPaid(String)} whether the form it issued for an order was paid.
 */
public final class Payments {
	private static volatile boolean paid;
	private static final Map<String, Boolean> forms = new ConcurrentHashMap<String, Boolean>();

	private Payments() {
	}

	/** For a test only: what the payment stand-ins answer from now on (false, unpaid, by default). */
	public static void setPaid(boolean answer) {
		paid = answer;
	}

	/** Called by a payment stand-in: records the pay form it was handed and returns whether it is paid. */
	public static boolean answer(String form) {
		boolean answer = paid;
		if (form != null) {
			forms.merge(form, answer, Boolean::logicalOr);
		}
		return answer;
	}

	/** Whether a payment stand-in was handed this pay form and answered it paid. */
	public static boolean isPaid(String form) {
		return form != null && Boolean.TRUE.equals(forms.get(form));
	}
}
