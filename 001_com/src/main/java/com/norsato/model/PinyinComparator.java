package com.norsato.model;

import java.util.Comparator;

final class PinyinComparator
  implements Comparator
{
  @Override
  public final int compare(Object paramObject1, Object paramObject2)
  {
    // Case-sensitive comparison by UTF-16 code; throws NullPointerException when the first city's
    // pinyin is null.
    return ((City)paramObject1).getPinyin().compareTo(((City)paramObject2).getPinyin());
  }
}
