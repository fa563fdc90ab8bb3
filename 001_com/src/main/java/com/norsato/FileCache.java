/*
 * Stores and reads named files in the application's private file directory. saveStream copies
 * incoming data to a "<name>.tmp" file and moves it over the named file only when the copy is
 * non-empty. loadBitmap decodes a stored file into a Bitmap. isExpired and exists check a stored
 * file's age and presence, and saveStream refreshes the file's modified time even when no new data
 * arrives.
 */
package com.norsato;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norsato.tern.cache.CacheUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileCache
{
  private Application application;

  public FileCache(Application application)
  {
    this.application = application;
  }

  /**
   * Returns null when the file is missing, when decoding yields nothing, or when memory runs out
   * again on the retry.
   */
  public final Bitmap loadBitmap(String name, BitmapFactory.Options options)
  {
    Bitmap bitmap = null;
    FileInputStream in = null;
    try
    {
      in = this.application.openFileInput(name);
      bitmap = BitmapFactory.decodeStream(in, null, options);
    }
    catch (OutOfMemoryError outOfMemory)
    {
      System.gc();
      // Only a call without options retries; the retry passes non-null options, so a second
      // OutOfMemoryError takes the else branch and the recursion stops after one level.
      if (options == null)
      {
        // give the collector some time, then retry at half resolution
        synchronized (this)
        {
          try
          {
            wait(3000L);
          }
          catch (InterruptedException interrupted)
          {
            CacheUtils.logger.warn(interrupted.toString(), interrupted);
          }
        }
        BitmapFactory.Options halfOptions = new BitmapFactory.Options();
        // A sample size of 2 keeps every second pixel in each dimension, so a 1000x800 image
        // decodes as 500x400, about a quarter of the memory.
        halfOptions.inSampleSize = 2;
        bitmap = loadBitmap(name, halfOptions);
      }
      else
      {
        CacheUtils.logger.error(outOfMemory.toString(), outOfMemory);
      }
    }
    catch (FileNotFoundException e)
    {
      CacheUtils.logger.warn(e.toString(), e);
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (IOException e)
        {
          CacheUtils.logger.warn(e.toString(), e);
        }
      }
    }
    return bitmap;
  }

  /**
   * An empty name does nothing; a null input only refreshes the existing file's modified time so
   * isExpired treats it as fresh.
   */
  public final void saveStream(String name, InputStream input)
    throws IOException
  {
    boolean renamed = false;
    if (!CacheUtils.isEmpty(name))
      if (input != null)
      {
        // Writing under a temporary name first means an empty copy never replaces the existing
        // file.
        FileOutputStream out = this.application.openFileOutput(name + ".tmp", Context.MODE_PRIVATE);
        byte[] buffer = new byte[1024];
        // The loop copies 1024-byte chunks until read returns 0 or -1.
        for (int i = input.read(buffer); i > 0; i = input.read(buffer))
          out.write(buffer, 0, i);
        out.close();
        File tmpFile = this.application.getFileStreamPath(name + ".tmp");
        File file = this.application.getFileStreamPath(name);
        // A zero-length copy keeps the old file but refreshes its time, so an empty response still
        // extends its life by a week.
        if (tmpFile.length() > 0L)
        {
          // The old file is deleted first so the rename can take its place.
          if (file.exists())
            file.delete();
          renamed = tmpFile.renameTo(new File(tmpFile.getAbsolutePath().replace(".tmp", "")));
        }
        else if (file.exists())
        {
          file.setLastModified(System.currentTimeMillis());
        }
        // The temporary file is removed whenever it was not renamed, either because it was empty
        // or because the rename failed.
        if (!renamed)
          tmpFile.delete();
        tmpFile.setLastModified(System.currentTimeMillis());
      }
      else
      {
        File file = this.application.getFileStreamPath(name);
        if (file.exists())
          file.setLastModified(System.currentTimeMillis());
      }
  }

  // A file counts as expired when missing or older than one week.
  public final boolean isExpired(String name)
  {
    File file = this.application.getFileStreamPath(name);
    // 604800000 ms is 7 × 24 × 60 × 60 × 1000.
    return (!file.exists()) || (System.currentTimeMillis() - file.lastModified() > 604800000L);
  }

  public final boolean exists(String name)
  {
    return this.application.getFileStreamPath(name).exists();
  }
}
