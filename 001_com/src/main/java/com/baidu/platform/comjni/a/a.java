/*
 * Keeps a static map from int keys to lists of Handler objects. a adds a handler to its key's
 * list, creating the list when absent, and b clears the handler's pending messages before taking
 * it out of that list.
 */
package com.baidu.platform.comjni.a;

import android.os.Handler;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public final class a
{

  /**
   * Each value is a raw List of Handler; a key never passed to a maps to null, and both methods
   * check for that.
   */
  private static SparseArray jb = new SparseArray();

  /**
   * Adds the handler under the key, creating the list on first use; a handler already listed for
   * that key is not added twice.
   */
  public static void a(int key, Handler handler)
  {
    if (jb == null)
      jb = new SparseArray();
    List handlers = (List)jb.get(key);
    if (handlers != null)
    {
      if (!handlers.contains(handler))
        handlers.add(handler);
      return;
    }
    handlers = new ArrayList();
    handlers.add(handler);
    jb.put(key, handlers);
  }

  public static void b(int key, Handler handler)
  {
    // Pending callbacks and messages are cleared even when the handler was never registered.
    handler.removeCallbacksAndMessages(null);
    // An unknown key yields null, so nothing is removed; a list emptied by removals stays in the
    // map.
    List handlers = (List)jb.get(key);
    if (handlers != null)
      handlers.remove(handler);
  }
}
