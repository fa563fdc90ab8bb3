package com.norsato.stat;

import android.content.Context;

import com.norsato.tern.cache.CacheUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Queues records in memory; the background flusher appends them to stat.dat every 15 seconds.
 */
public final class StatLogger
{
  /**
   * Guarded by its own monitor; the flusher only reads a snapshot and removes what it wrote.
   */
  static final List pending = new LinkedList();
  // while set, the flusher thread does not write to the stats file
  static boolean paused = false;
  /**
   * Guards paused and writer, and is held by the flusher for the whole write.
   */
  static Object lock = new Object();
  static Context appContext;
  private static String appVersion;
  private static final Thread flusher = new StatFlusher("stat_flusher");
  static OutputStream writer;

  /**
   * Started once, when the class first loads; the flusher loops forever.
   */
  static
  {
    flusher.start();
  }

  public static void logEnter(Context paramContext, String paramString1, String paramString2)
  {
    synchronized (pending)
    {
      // Arguments run kind, name, event, enterTag, leaveTag, extra; the event slot is fixed to
      // ENTER.
      pending.add(new StatRecord("+", paramContext.getClass().getSimpleName(), "ENTER", paramString1, null, paramString2));
    }
    // The first caller's application context is kept for opening the stats file and looking up the
    // version.
    if (appContext == null)
      appContext = paramContext.getApplicationContext();
  }

  public static void logLeave(Context paramContext, String paramString1, String paramString2)
  {
    synchronized (pending)
    {
      pending.add(new StatRecord("-", paramContext.getClass().getSimpleName(), "LEAVE", null, paramString1, paramString2));
    }
    if (appContext == null)
      appContext = paramContext.getApplicationContext();
  }

  public static void logEvent(Context paramContext, String paramString1, String paramString2, String paramString3)
  {
    synchronized (pending)
    {
      pending.add(new StatRecord("!", paramContext.getClass().getSimpleName(), paramString1, null, paramString2, paramString3));
    }
    if (appContext == null)
      appContext = paramContext.getApplicationContext();
  }

  // Pauses flushing, closes the writer and returns the gzipped contents of the stats file.
  public static byte[] readCompressedStats(Context paramContext)
  {
    // Returns null when the file cannot be read or compressed. Flushing stays paused until
    // resume() is called.
    byte[] arrayOfByte1 = null;
    synchronized (lock)
    {
      paused = true;
      // Closing the writer makes all flushed bytes part of the file and forces the flusher to
      // reopen it in append mode later.
      if (writer != null)
      {
        try
        {
          writer.close();
        }
        catch (Exception localException)
        {
        }
        writer = null;
      }
      BufferedInputStream localBufferedInputStream = null;
      GZIPOutputStream localGZIPOutputStream = null;
      try
      {
        localBufferedInputStream = new BufferedInputStream(paramContext.openFileInput("stat.dat"));
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        localGZIPOutputStream = new GZIPOutputStream(localByteArrayOutputStream);
        byte[] arrayOfByte2 = new byte[8192];
        for (int i = localBufferedInputStream.read(arrayOfByte2); -1 != i; i = localBufferedInputStream.read(arrayOfByte2))
          localGZIPOutputStream.write(arrayOfByte2, 0, i);
        // finish() writes the gzip trailer; without it the returned bytes would not form a
        // complete gzip stream.
        localGZIPOutputStream.finish();
        arrayOfByte1 = localByteArrayOutputStream.toByteArray();
      }
      catch (Exception localException)
      {
      }
      finally
      {
        if (localBufferedInputStream != null)
        {
          try
          {
            localBufferedInputStream.close();
          }
          catch (IOException localIOException)
          {
          }
        }
        if (localGZIPOutputStream != null)
        {
          try
          {
            localGZIPOutputStream.close();
          }
          catch (IOException localIOException)
          {
          }
        }
      }
      return arrayOfByte1;
    }
  }

  public static void resume()
  {
    synchronized (lock)
    {
      paused = false;
      return;
    }
  }

  /**
   * Cached after the first successful lookup; while no context is known or the lookup fails, it
   * returns null and retries on the next call.
   */
  private static String getVersion()
  {
    if (appVersion != null)
      return appVersion;
    if (appContext != null)
    {
      try
      {
        appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 8192).versionName;
      }
      catch (Exception localException)
      {
      }
    }
    return appVersion;
  }

  static final class StatRecord
  {
    final String kind;
    final String name;
    final String enterTag;
    final long timestamp;
    final String event;
    final String leaveTag;
    final String extra;

    StatRecord(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String paramString6)
    {
      this.kind = paramString1;
      this.name = paramString2;
      this.enterTag = paramString4;
      this.timestamp = System.currentTimeMillis();
      this.event = paramString3;
      this.leaveTag = paramString5;
      this.extra = paramString6;
    }

    @Override
    public final String toString()
    {
      String str = StatLogger.getVersion();
      // Nine fields separated by pipes, with null fields left empty, e.g.
      // "!|MainActivity|click|<date>||tag|<version>|AND|".
      return this.kind + "|" + this.name + "|" + (this.event == null ? "" : this.event) + "|" + CacheUtils.format(new Date(this.timestamp)) + "|" + (this.enterTag == null ? "" : this.enterTag) + "|" + (this.leaveTag == null ? "" : this.leaveTag) + "|" + (str == null ? "" : str) + "|" + "AND" + "|" + (this.extra == null ? "" : this.extra);
    }
  }
}
