package com.norsato;

import java.util.Date;

/**
 * The key, value and date are set once in the constructor and never change.
 */
public final class TimedValue
{
  public final String key;
  public final String value;
  public final Date date;

  public TimedValue(String paramString1, String paramString2, Date paramDate)
  {
    this.key = paramString1;
    this.value = paramString2;
    this.date = paramDate;
  }
}
