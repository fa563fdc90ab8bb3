/*
 * Orders City objects by String.compareTo on their pinyin; a null pinyin throws
 * NullPointerException.
 */
package com.norsato.model;

import java.util.Comparator;

final class PinyinComparator
  implements Comparator
{
  @Override
  public final int compare(Object first, Object second)
  {
    return ((City)first).getPinyin().compareTo(((City)second).getPinyin());
  }
}
