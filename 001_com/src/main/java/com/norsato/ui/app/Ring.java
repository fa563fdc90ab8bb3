/*
 * Holds a ring's title and path and turns them into one newline-separated text and back, so a ring
 * fits into a single stored string.
 */
package com.norsato.ui.app;

/**
 * An alarm sound: its title and its file path. A null path stands for the app's own beep
 * (R.raw.beep).
 */
public final class Ring {
	public static final Ring DEFAULT_RING = new Ring("默认铃声", null);

	private static final char SEPARATOR = '\n';

	public final String title;
	public final String path;

	public Ring(String title, String path) {
		this.title = title;
		this.path = path;
	}

	/**
	 * Reads back what toString wrote; null for a null or malformed text.
	 */
	public static Ring parse(String text) {
		int i = text == null ? -1 : text.indexOf(SEPARATOR);
		if (i < 0)
			return null;
		// Everything after the first newline is the path, so a title must not contain a newline;
		// an empty path reads back as null, as toString writes it.
		String path = text.substring(i + 1);
		return new Ring(text.substring(0, i), path.length() == 0 ? null : path);
	}

	@Override
	public String toString() {
		return (title == null ? "" : title) + SEPARATOR + (path == null ? "" : path);
	}
}
