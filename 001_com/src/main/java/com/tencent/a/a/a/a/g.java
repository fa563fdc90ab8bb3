/*
 * Keeps one shared instance over three f stores keyed 1, 2 and 4. jc asks them in that order and
 * returns the first record whose mid h.e accepts, or a fresh record with mid "0". b(mid) starts
 * from that record, replaces the mid, fills ui and mc from h.b and h.c when h.d rejects them,
 * stamps the current time and writes the record to every store.
 */
package com.tencent.a.a.a.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class g {
  private static g Ma = null;
  private Map ju = null;

  private int g = 0;
  private Context LZ = null;

  private g(Context context) {
    // Only the application context is kept here, while the stores receive the context passed in.
    this.LZ = context.getApplicationContext();

    ju = new HashMap(3);
    ju.put(Integer.valueOf(1), new e(context));
    ju.put(Integer.valueOf(2), new b(context));
    ju.put(Integer.valueOf(4), new d(context));
  }

  public static synchronized g W(Context context) {
    // The instance is created once under the class lock, and the context from the first call
    // serves all later callers.
    if (Ma == null) {
      Ma = new g(context);
    }
    return Ma;
  }

  // returns the first record with a valid mid from the given sources, else an empty one
  private c l(List validMidSource)
  {
    if ((validMidSource != null) && (validMidSource.size() >= 0)) {
      for (Iterator iterator = validMidSource.iterator(); iterator.hasNext(); ) {
        int midSource = ((Integer)iterator.next()).intValue();

        f source = (f)ju.get(Integer.valueOf(midSource));

        if (source != null) {
          c validMid = source.jb();

          if ((validMid != null) && (h.e(validMid.c)))
          {
            return validMid;
          }
        }
      }
    }

    return new c();
  }

  public final void b(String mid)
  {
    c midRecord = jc();

    midRecord.c = mid;

    if (!h.d(midRecord.a)) {
      midRecord.a = h.b(LZ);
    }
    if (!h.d(midRecord.b)) {
      midRecord.b = h.c(LZ);
    }
    midRecord.d = System.currentTimeMillis();

    // HashMap iteration decides the order in which the stores are written, and that order is not
    // defined.
    for (Map.Entry sourceType : (Set<Map.Entry>) ju.entrySet())
    {
      ((f)sourceType.getValue()).a(midRecord);
    }
  }

  public final c jc()
  {
    ArrayList midSource = new ArrayList(Arrays.asList(
            new Integer[] { 
            Integer.valueOf(1), 
            Integer.valueOf(2), 
            Integer.valueOf(4) }));

    return l(midSource);
  }
}
