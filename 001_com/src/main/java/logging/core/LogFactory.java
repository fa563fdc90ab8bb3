/*
 * Creates LifeLog instances and holds the file state they share. Until configure sets logFile,
 * append returns at once and lines only reach android.util.Log. After that, every line from every
 * logger is appended, with the file opened and closed for each line. Both static methods are
 * synchronized, so lines from several threads don't interleave.
 */
package logging.core;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Hands out the app's loggers; {@link #configure} also sends every line to a file.
 */
public final class LogFactory {

	/**
	 * Indexed by the android.util.Log priority value (VERBOSE is 2 through ASSERT 7), so the first
	 * two characters only pad.
	 */
	private static final String LEVELS = "??VDIWEA";
	private static File logFile;
	private static String version;

	private LogFactory() {
	}

	public static LifeLog getLog(Class<?> type) {
		return new LifeLog(type.getSimpleName());
	}

	public static LifeLog getLog(String name) {
		return new LifeLog(name);
	}

	/**
	 * Sends the log lines also to the file {@code name} in the folder {@code dir} on external storage.
	 */
	public static synchronized void configure(String dir, String name, String version) {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		folder.mkdirs();
		logFile = new File(folder, name);
		LogFactory.version = version;
	}

	static synchronized void append(int priority, String logger, String text) {
		if (logFile == null) {
			return;
		}
		try (Writer out = new FileWriter(logFile, true)) {
			out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + ' '
					+ LEVELS.charAt(priority) + ' ' + version + ' ' + logger + ": " + text + '\n');
		} catch (IOException e) {
			// A failed write turns file logging off until configure runs again.
			logFile = null;
		}
	}
}
