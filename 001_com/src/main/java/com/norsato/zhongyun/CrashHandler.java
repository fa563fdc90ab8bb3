/*
 * Logs any uncaught exception as fatal, then passes it to the handler that was the default when
 * this one was created; if logging fails, the failure is printed and the exception is still passed
 * on.
 */
package com.norsato.zhongyun;

final class CrashHandler implements Thread.UncaughtExceptionHandler {

	final BuyApplication application;
	Thread.UncaughtExceptionHandler defaultHandler;

	CrashHandler(BuyApplication application) {
		this.application = application;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		try {

			BuyApplication.logger.fatal(ex.toString(), ex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
