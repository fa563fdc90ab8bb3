package com.baidu.platform.comjni.a;

import android.os.Handler;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public final class a
{

  private static SparseArray jb = new SparseArray();

  /**
   * Adds the handler under the key, creating the list on first use; a handler already listed for
   * that key is not added twice.
   */
  public static void a(int paramInt, Handler paramHandler)
  {
    if (jb == null)
      jb = new SparseArray();
    List localList = (List)jb.get(paramInt);
    if (localList != null)
    {
      if (!localList.contains(paramHandler))
        localList.add(paramHandler);
      return;
    }
    localList = new ArrayList();
    localList.add(paramHandler);
    jb.put(paramInt, localList);
  }

  public static void b(int paramInt, Handler paramHandler)
  {
    // Pending callbacks and messages are cleared even when the handler was never registered.
    paramHandler.removeCallbacksAndMessages(null);
    List localList = (List)jb.get(paramInt);
    if (localList != null)
      localList.remove(paramHandler);
  }
}
