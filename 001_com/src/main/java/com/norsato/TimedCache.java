/*
 * Keeps one process-wide map of entries that each carry an expiry time, created lazily by
 * getInstance and registered with GcCleaner so that cleanup drops expired entries. cleanup and
 * clear both synchronize on the map object currently held in the field.
 */
package com.norsato;

import com.norsato.tern.cache.GcCleaner;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class TimedCache implements GcCleaner.Cleanable
{
  private static TimedCache instance = null;
  private Map entries;

  private TimedCache()
  {
    this.entries = new HashMap();
    // Registration happens once, because the constructor only runs from getInstance while instance
    // is null.
    GcCleaner.register(this);
  }

  public static synchronized TimedCache getInstance()
  {
    if (instance == null)
      instance = new TimedCache();
    return instance;
  }

  // Drops every entry whose expiry time has passed.
  @Override
  public final void cleanup()
  {
    synchronized (this.entries)
    {
      // Unexpired entries are copied into a new map that then replaces the field; an entry whose
      // expiresAt equals the current time counts as expired.
      HashMap unexpired = new HashMap(this.entries.size());
      Iterator iterator = this.entries.entrySet().iterator();
      while (iterator.hasNext())
      {
        Map.Entry entry = (Map.Entry)iterator.next();
        if (((TimedCache.CacheEntry)entry.getValue()).expiresAt > System.currentTimeMillis())
          unexpired.put(entry.getKey(), entry.getValue());
      }
      this.entries = unexpired;
    }
  }

  public final void clear()
  {
    synchronized (this.entries)
    {
      this.entries.clear();
      return;
    }
  }

  /**
   * expiresAt is compared with System.currentTimeMillis(), so it holds milliseconds since the
   * epoch.
   */
  final class CacheEntry
  {
    long expiresAt;

    CacheEntry()
    {
    }
  }
}
