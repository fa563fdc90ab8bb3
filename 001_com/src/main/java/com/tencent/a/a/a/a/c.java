/*
 * Holds one record with fields ui, mc, mid and ts and converts it to and from JSON under those
 * keys; toString gives the JSON form.
 */
package com.tencent.a.a.a.a;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class c {
  // stored under "ui"
  String a = null;
  // stored under "mc"
  String b = null;
  // stored under "mid"
  String c = "0";
  // stored under "ts"
  long d = 0;

  static c cL(String jsonStr) {
    c record = new c();
    // Parsing runs only when h.d accepts the text; otherwise, or on malformed JSON (logged under
    // tag MID), fields not yet read keep the defaults null, null, "0" and 0.
    if (h.d(jsonStr)) {
      try {
        JSONObject jsonObject = new JSONObject(jsonStr);
        if (!jsonObject.isNull("ui")) {
          record.a = jsonObject.getString("ui");
        }
        if (!jsonObject.isNull("mc")) {
          record.b = jsonObject.getString("mc");
        }
        if (!jsonObject.isNull("mid")) {
          record.c = jsonObject.getString("mid");
        }
        if (!jsonObject.isNull("ts")) {
          record.d = jsonObject.getLong("ts");
        }
      } catch (JSONException e) {
        Log.w("MID", e);
      }
    }
    return record;
  }

  private JSONObject ja() {

    JSONObject jsonObject = new JSONObject();

    try {
      h.a(jsonObject, "ui", a);
      h.a(jsonObject, "mc", b);
      h.a(jsonObject, "mid", c);
      // ts is put directly, while the other three fields go through h.a.
      jsonObject.put("ts", d);
    } catch (JSONException e) {
      Log.w("MID", e);
    }

    return jsonObject;
  }

  public final String c() {
    return c;
  }

  @Override
  public final String toString() {
    return ja().toString();
  }
}
