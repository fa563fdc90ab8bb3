/*
 * Base for a place where a record can be saved. Subclasses read, write and report availability,
 * while a(c) stores record.toString() after h.cM, and jb reads the text back through h.f and
 * parses it with c.cL.
 */
package com.tencent.a.a.a.a;

import android.content.Context;

public abstract class f
{
  protected Context e = null;

  protected f(Context context) {
    this.e = context;
  }

  // reads the stored text
  protected abstract String b();

  // writes the encoded text
  protected abstract void b(String value);

  // whether this store can be used
  protected abstract boolean a();

  public final void a(c record)
  {
    if (record != null) {
      String str = record.toString();

      if (a()) {
        b(h.cM(str));
      }
    }
  }

  public final c jb()
  {
    String dencryptJsonStr = null;

    if (a())
    {
      String encryptStr = b();

      dencryptJsonStr = h.f(encryptStr);
    }

    // jb returns null when the store is unavailable or h.f yields null.
    if (dencryptJsonStr != null) {
      return c.cL(dencryptJsonStr);
    }
    return null;
  }
}
