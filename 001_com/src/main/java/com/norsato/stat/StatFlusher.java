/*
 * Background thread that, every 15 seconds, turns the records queued in StatLogger.pending into
 * one text line each and appends them to the private file "stat.dat". It works under
 * StatLogger.lock, so readCompressedStats can pause it and close the shared writer safely. Records
 * leave the queue only after a successful write and flush, so after a failure they stay queued,
 * the writer is closed, and the next pass reopens it.
 */
package com.norsato.stat;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.util.ArrayList;
import java.util.List;

final class StatFlusher extends Thread
{
  StatFlusher(String name)
  {
    super(name);
  }

  // Every 15 seconds appends the pending records to the stats file.
  @Override
  public final void run()
  {
    while (true)
    {
      synchronized (this)
      {
        try
        {
          // The wait ends after 15 seconds, or earlier on a notify or interrupt.
          wait(15000L);
        }
        catch (InterruptedException ignored)
        {
        }
      }
      synchronized (StatLogger.lock)
      {
        if (!StatLogger.paused && StatLogger.pending.size() > 0)
        {
          List records;
          synchronized (StatLogger.pending)
          {
            // Copying under the queue's own lock lets the log methods keep adding while the text
            // is built and written.
            records = new ArrayList(StatLogger.pending);
          }
          StringBuilder text = new StringBuilder();
          for (Object record : records)
            text.append(((StatLogger.StatRecord)record).toString()).append("\n");
          try
          {
            // The writer opens lazily in append mode, so each reopen adds to the existing file.
            if (StatLogger.writer == null)
              StatLogger.writer = new BufferedOutputStream(StatLogger.appContext.openFileOutput("stat.dat", Context.MODE_APPEND));
            StatLogger.writer.write(text.toString().getBytes("utf-8"));
            StatLogger.writer.flush();
            synchronized (StatLogger.pending)
            {
              // Removes exactly the copied record objects and leaves any that were added during
              // the write.
              StatLogger.pending.removeAll(records);
            }
          }
          catch (Exception e)
          {
            if (StatLogger.writer != null)
            {
              try
              {
                StatLogger.writer.close();
              }
              catch (Exception ignored)
              {
              }
              StatLogger.writer = null;
            }
          }
        }
      }
    }
  }
}
