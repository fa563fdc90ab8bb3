/*
 * Holds a string key and value together with a date, all set at construction.
 */
package com.norsato;

import java.util.Date;

public final class TimedValue
{
  public final String key;
  public final String value;
  public final Date date;

  public TimedValue(String key, String value, Date date)
  {
    this.key = key;
    this.value = value;
    this.date = date;
  }
}
