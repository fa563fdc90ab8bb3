/*
 * Keeps bitmaps in one shared map through soft references, which the garbage collector may clear
 * under memory pressure; get yields null for a null key, an unknown key or a cleared reference.
 */
package com.norsato.ui.app;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public final class BitmapCache {

	private static BitmapCache instance = null;

	public static BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	private Map cache;

	private BitmapCache() {
		cache = new HashMap();
	}

	public final void put(Object key, Bitmap bitmap) {
		// A null bitmap stores nothing, so any earlier entry for the key stays in place.
		if (bitmap != null) {
			cache.put(key, new SoftReference(bitmap));
		}
	}

	public final Bitmap get(Object key) {
		Bitmap result = null;

		if (key == null) {
			result = null;
		} else {
			SoftReference reference = (SoftReference) cache.get(key);

			if ((reference == null) || (reference.get() == null)) {
				result = null;
			} else {
				result = (Bitmap) reference.get();
			}
		}

		return result;
	}

}
