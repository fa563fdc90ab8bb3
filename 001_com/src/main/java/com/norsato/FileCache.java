package com.norsato;

import android.app.Application;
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

  public FileCache(Application paramApplication)
  {
    this.application = paramApplication;
  }

  /**
   * Returns null when the file is missing or decoding fails; the stream is always closed.
   */
  public final Bitmap loadBitmap(String paramString, BitmapFactory.Options paramOptions)
  {
    Bitmap localBitmap = null;
    FileInputStream localFileInputStream = null;
    try
    {
      localFileInputStream = this.application.openFileInput(paramString);
      localBitmap = BitmapFactory.decodeStream(localFileInputStream, null, paramOptions);
    }
    catch (OutOfMemoryError localOutOfMemoryError)
    {
      System.gc();
      // Only a first attempt, made without options, is retried. The retry passes options, so a
      // second OutOfMemoryError is logged instead of recursing again.
      if (paramOptions == null)
      {
        // give the collector some time, then retry at half resolution
        synchronized (this)
        {
          try
          {
            wait(3000L);
          }
          catch (InterruptedException localInterruptedException)
          {
            CacheUtils.logger.warn(localInterruptedException.toString(), localInterruptedException);
          }
        }
        BitmapFactory.Options localOptions = new BitmapFactory.Options();
        // A sample size of 2 halves each side: a 2000x1000 image decodes as 1000x500, a quarter of
        // the pixels.
        localOptions.inSampleSize = 2;
        localBitmap = loadBitmap(paramString, localOptions);
      }
      else
      {
        CacheUtils.logger.error(localOutOfMemoryError.toString(), localOutOfMemoryError);
      }
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      CacheUtils.logger.warn(localFileNotFoundException.toString(), localFileNotFoundException);
    }
    finally
    {
      if (localFileInputStream != null)
      {
        try
        {
          localFileInputStream.close();
        }
        catch (IOException localIOException)
        {
          CacheUtils.logger.warn(localIOException.toString(), localIOException);
        }
      }
    }
    return localBitmap;
  }

  /**
   * Writes to name.tmp first and replaces name only when the copy is non-empty. An empty name does
   * nothing. A null stream only refreshes the existing file's timestamp.
   */
  public final void saveStream(String paramString, InputStream paramInputStream)
    throws IOException
  {
    boolean bool = false;
    if (!CacheUtils.isEmpty(paramString))
      if (paramInputStream != null)
      {
        FileOutputStream localFileOutputStream = this.application.openFileOutput(String.valueOf(paramString) + ".tmp", 0);
        byte[] arrayOfByte = new byte[1024];
        // The copy stops at the end of the stream (-1), and also on a zero-length read.
        for (int i = paramInputStream.read(arrayOfByte); i > 0; i = paramInputStream.read(arrayOfByte))
          localFileOutputStream.write(arrayOfByte, 0, i);
        localFileOutputStream.close();
        File localFile2 = this.application.getFileStreamPath(String.valueOf(paramString) + ".tmp");
        File localFile1 = this.application.getFileStreamPath(paramString);
        // An empty copy keeps the old file and renews its timestamp, so isExpired treats it as
        // fresh again.
        if (localFile2.length() > 0L)
        {
          if (localFile1.exists())
            localFile1.delete();
          bool = localFile2.renameTo(new File(localFile2.getAbsolutePath().replace(".tmp", "")));
        }
        else if (localFile1.exists())
        {
          localFile1.setLastModified(System.currentTimeMillis());
        }
        // Discards the temporary file when nothing was written or the rename failed.
        if (!bool)
          localFile2.delete();
        localFile2.setLastModified(System.currentTimeMillis());
      }
      else
      {
        File localFile = this.application.getFileStreamPath(paramString);
        if (localFile.exists())
          localFile.setLastModified(System.currentTimeMillis());
      }
  }

  // A file counts as expired when missing or older than one week.
  public final boolean isExpired(String paramString)
  {
    File localFile = this.application.getFileStreamPath(paramString);
    // 604800000 ms = 7 days × 24 h × 3600 s × 1000 ms.
    return (!localFile.exists()) || (System.currentTimeMillis() - localFile.lastModified() > 604800000L);
  }

  public final boolean exists(String paramString)
  {
    return this.application.getFileStreamPath(paramString).exists();
  }
}
