/*
 * Wraps android.util.Log for one named logger. Every level method funnels into write, which prints
 * to the platform log under a tag made from the name. It then hands the same text to
 * LogFactory.append for the optional file copy. The isXEnabled checks ask the platform log only,
 * so they say nothing about the file.
 */
package logging.core;

import android.util.Log;

/**
 * The app's one logger: writes through {@code android.util.Log} under its name and, once
 * {@link LogFactory#configure} has named a log file, appends the line to that file too.
 */
public class LifeLog {

	private final String name;

	LifeLog(String name) {
		this.name = name;
	}

	public boolean isTraceEnabled() {
		return Log.isLoggable(tag(), Log.VERBOSE);
	}

	public boolean isDebugEnabled() {
		return Log.isLoggable(tag(), Log.DEBUG);
	}

	public boolean isInfoEnabled() {
		return Log.isLoggable(tag(), Log.INFO);
	}

	public boolean isWarnEnabled() {
		return Log.isLoggable(tag(), Log.WARN);
	}

	/** A life-cycle line (activities and views coming and going). */
	public void log(String msg) {
		write(Log.INFO, msg, null);
	}

	public void debug(String msg) {
		write(Log.DEBUG, msg, null);
	}

	public void info(String msg) {
		write(Log.INFO, msg, null);
	}

	public void warn(String msg) {
		write(Log.WARN, msg, null);
	}

	public void warn(String msg, Throwable t) {
		write(Log.WARN, msg, t);
	}

	public void error(String msg) {
		write(Log.ERROR, msg, null);
	}

	public void error(String msg, Throwable t) {
		write(Log.ERROR, msg, t);
	}

	public void fatal(String msg, Throwable t) {
		write(Log.ASSERT, msg, t);
	}

	/**
	 * Keeps the last 23 characters, so a 30-character name loses its first 7.
	 */
	private String tag() {
		// android.util.Log refuses tags longer than 23 characters
		return name.length() > 23 ? name.substring(name.length() - 23) : name;
	}

	private void write(int priority, String msg, Throwable t) {
		String text = t == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(t);
		Log.println(priority, tag(), text);
		// The file line carries the full name, not the shortened tag.
		LogFactory.append(priority, name, text);
	}
}
