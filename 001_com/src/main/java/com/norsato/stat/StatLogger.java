/*
 * Collects usage records for screen enter, screen leave and named events into a shared in-memory
 * queue, and a StatFlusher thread appends them to "stat.dat". The flusher starts when the class is
 * first initialized. readCompressedStats pauses flushing, closes the file writer and returns the
 * file gzipped; flushing stays off until resume is called, and records pile up in memory in the
 * meantime. lock guards paused and writer between callers and the flusher.
 */
package com.norsato.stat;

import android.content.Context;
import android.content.pm.PackageManager;

import com.norsato.tern.cache.CacheUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public final class StatLogger
{
  /**
   * LinkedList is not thread-safe, so every add, copy and removal synchronizes on this list.
   */
  static final List pending = new LinkedList();
  // while set, the flusher thread does not write to the stats file
  static boolean paused = false;
  static Object lock = new Object();
  static Context appContext;
  private static String appVersion;
  /**
   * Started by the static initializer below, so it begins running the first time the class is used
   * and then loops forever.
   */
  private static final Thread flusher = new StatFlusher("stat_flusher");
  static OutputStream writer;

  static
  {
    flusher.start();
  }

  public static void logEnter(Context context, String userId, String channel)
  {
    synchronized (pending)
    {
      // Here userId fills the enterTag slot, while logLeave and logEvent put it in leaveTag, so it
      // appears in the fifth field for enter records and in the sixth for the others.
      pending.add(new StatRecord("+", context.getClass().getSimpleName(), "ENTER", userId, null, channel));
    }
    // Only the first caller sets the context, and the application context is kept rather than the
    // passed one.
    if (appContext == null)
      appContext = context.getApplicationContext();
  }

  public static void logLeave(Context context, String userId, String channel)
  {
    synchronized (pending)
    {
      pending.add(new StatRecord("-", context.getClass().getSimpleName(), "LEAVE", null, userId, channel));
    }
    if (appContext == null)
      appContext = context.getApplicationContext();
  }

  public static void logEvent(Context context, String event, String userId, String channel)
  {
    synchronized (pending)
    {
      // Kind "!" marks a custom event, where "+" marks enter and "-" marks leave; the event name
      // fills the third field.
      pending.add(new StatRecord("!", context.getClass().getSimpleName(), event, null, userId, channel));
    }
    if (appContext == null)
      appContext = context.getApplicationContext();
  }

  // Pauses flushing, closes the writer and returns the gzipped contents of the stats file.
  public static byte[] readCompressedStats(Context context)
  {
    byte[] compressed = null;
    synchronized (lock)
    {
      // paused stays true after this method returns, even when reading fails, until resume is
      // called.
      paused = true;
      if (writer != null)
      {
        try
        {
          // Closing under lock ensures the flusher, which needs the same lock, is not in the
          // middle of a write.
          writer.close();
        }
        catch (Exception e)
        {
        }
        writer = null;
      }
      BufferedInputStream in = null;
      GZIPOutputStream gzip = null;
      try
      {
        in = new BufferedInputStream(context.openFileInput("stat.dat"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        gzip = new GZIPOutputStream(bytes);
        byte[] buffer = new byte[8192];
        for (int i = in.read(buffer); -1 != i; i = in.read(buffer))
          gzip.write(buffer, 0, i);
        // finish writes the gzip trailer before the bytes are taken; without it the returned array
        // would be incomplete.
        gzip.finish();
        // compressed stays null when the file is missing or any step throws.
        compressed = bytes.toByteArray();
      }
      catch (Exception e)
      {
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
          }
        }
        if (gzip != null)
        {
          try
          {
            gzip.close();
          }
          catch (IOException e)
          {
          }
        }
      }
      return compressed;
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
   * Caches versionName after the first successful lookup; until appContext is set, or while
   * lookups fail, it returns null and tries again on the next call.
   */
  private static String getVersion()
  {
    if (appVersion != null)
      return appVersion;
    if (appContext != null)
    {
      try
      {
        appVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES).versionName;
      }
      catch (Exception e)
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

    StatRecord(String kind, String name, String event, String enterTag, String leaveTag, String extra)
    {
      this.kind = kind;
      this.name = name;
      this.enterTag = enterTag;
      // The timestamp records when the record was queued, not when the flusher writes it.
      this.timestamp = System.currentTimeMillis();
      this.event = event;
      this.leaveTag = leaveTag;
      this.extra = extra;
    }

    @Override
    public final String toString()
    {
      String str = StatLogger.getVersion();
      // Nine fields separated by pipes, with null fields left empty, e.g.
      // "!|MainActivity|click|<date>||<user id>|<version>|AND|".
      return this.kind + "|" + this.name + "|" + (this.event == null ? "" : this.event) + "|" + CacheUtils.format(new Date(this.timestamp)) + "|" + (this.enterTag == null ? "" : this.enterTag) + "|" + (this.leaveTag == null ? "" : this.leaveTag) + "|" + (str == null ? "" : str) + "|" + "AND" + "|" + (this.extra == null ? "" : this.extra);
    }
  }
}
