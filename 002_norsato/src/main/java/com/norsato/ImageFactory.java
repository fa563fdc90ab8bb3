/*
 * Stores and loads image files by name in the application's private files directory. load decodes
 * a stored file into a Bitmap and retries once at reduced size when memory runs out. save and
 * saveWithByte write to a name+".tmp" file, which takes the stored name only when it is non-empty;
 * otherwise the old file is kept and its modification time refreshed. isOverdue judges cache age
 * by that modification time.
 */
package com.norsato;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norsato.tern.util.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class ImageFactory {
	private Application m_AppContext;

	public ImageFactory(Application context) {
		m_AppContext = context;
	}

	public Bitmap load(String name) {
		return load(name, null);
	}

	/**
	 * Returns null when the file is absent or a second decode still runs out of memory, so at most
	 * one retry happens. With a caller-supplied opts, out-of-memory is logged and never retried.
	 */
	public Bitmap load(String name, BitmapFactory.Options opts) {
		FileInputStream in = null;
		try {
			in = m_AppContext.openFileInput(name);
			return BitmapFactory.decodeStream(in, null, opts);
		} catch (OutOfMemoryError ex) {
			System.gc();
			if (opts == null) { // 内存不足：等待后以缩小的采样重试一次
				synchronized (this) {
					try {
						// wait needs this object's monitor, hence the synchronized block; it
						// pauses up to three seconds unless notified.
						wait(3000);
					} catch (InterruptedException e) {
						Misc._Logger.warn(e.toString(), e);
					}
				}
				opts = new BitmapFactory.Options();
				// Sample size 2 decodes every second pixel each way, so a 2000x1500 image becomes
				// 1000x750, about a quarter of the memory.
				opts.inSampleSize = 2;
				return load(name, opts);
			} else {
				Misc._Logger.error(ex.toString(), ex);
				return null;
			}
		} catch (FileNotFoundException e) {
			Misc._Logger.warn(e.toString(), e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Misc._Logger.warn(e.toString(), e);
				}
			}
		}
	}

	public void save(String name, InputStream in) throws IOException {
		if (Misc.isEmpty(name))
			return;
		// A null stream only touches the existing file, so isOverdue counts its age from now.
		if (in == null) {
			File file = m_AppContext.getFileStreamPath(name);
			if (file.exists())
				file.setLastModified(System.currentTimeMillis());
			return;
		}
		// Writes to a ".tmp" sibling first so an interrupted copy never replaces a cached file.
		FileOutputStream out = m_AppContext.openFileOutput(name + ".tmp", Context.MODE_PRIVATE);
		byte[] buf = new byte[1024];
		// Copying stops once read returns 0 or -1.
		for (int len = in.read(buf); len > 0; len = in.read(buf)) {
			out.write(buf, 0, len);
		}
		out.close();
		File tmpFile = m_AppContext.getFileStreamPath(name + ".tmp");
		File oldFile = m_AppContext.getFileStreamPath(name);
		boolean isReplaced = false;
		// An empty copy keeps the old file and refreshes its time.
		if (tmpFile.length() > 0) {
			if (oldFile.exists()) {oldFile.delete();}
			// The final path is the temp path with ".tmp" removed.
			isReplaced = tmpFile.renameTo(new File(tmpFile.getAbsolutePath().replace(".tmp", "")));
		} else {
			if(oldFile.exists())
				oldFile.setLastModified(System.currentTimeMillis());
		}
		if (!isReplaced)
			tmpFile.delete();
		tmpFile.setLastModified(System.currentTimeMillis());
	}
	
	/**
	 * Uses the same replace steps as save, but has no empty-name check and no touch-only path.
	 */
	public void saveWithByte(String name, byte[] buf) throws IOException {
		FileOutputStream out = m_AppContext.openFileOutput(name + ".tmp", Context.MODE_PRIVATE);
		out.write(buf);
		out.close();
		File tmpFile = m_AppContext.getFileStreamPath(name + ".tmp");
		File oldFile = m_AppContext.getFileStreamPath(name);
		boolean isReplaced = false;
		if (tmpFile.length() > 0) {
			if (oldFile.exists()) {oldFile.delete();}
			isReplaced = tmpFile.renameTo(new File(tmpFile.getAbsolutePath().replace(".tmp", "")));
		} else {
			if(oldFile.exists()) {oldFile.setLastModified(System.currentTimeMillis());}
		}
		if (!isReplaced)
			tmpFile.delete();
		tmpFile.setLastModified(System.currentTimeMillis());
	}

	/**
	 * 60*60*24*7*1000 = 604,800,000 ms, seven days, which still fits in an int.
	 */
	private final static int CACHE_TIME = 60 * 60 * 24 * 7 * 1000; // 缓存一周

	/**
	 * A missing file counts as overdue; one modified eight days ago differs by more than
	 * 604,800,000 ms and returns true.
	 */
	public boolean isOverdue(String name) {
		File file = m_AppContext.getFileStreamPath(name);
		if (file.exists()) {
			if (System.currentTimeMillis() - file.lastModified() > CACHE_TIME)
				return true;
			return false;
		}
		return true;
	}
	
	/**
	 * Overdue when no reference date is given, the file is missing, or it is older than
	 * lastModify; equal times are not overdue.
	 */
	public boolean isOverdue(String name, Date lastModify) {
		if (lastModify == null)
			return true;
		File file = m_AppContext.getFileStreamPath(name);
		if (!file.exists())
			return true;
		if (file.lastModified() < lastModify.getTime())
			return true;
		return false;
	}

	public File getFile(String name) {
		return m_AppContext.getFileStreamPath(name);
	}
	
	public boolean isExist(String name) {
		File file = m_AppContext.getFileStreamPath(name);
		return file.exists();
	}
}
