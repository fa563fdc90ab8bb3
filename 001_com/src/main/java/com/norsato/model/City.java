/*
 * A city record with name, pinyin spelling, province, alias, remark and visible and favorite
 * flags. Equality and hash code depend only on id, so two City objects with the same id are equal
 * whatever their other fields hold. PINYIN_COMPARATOR orders cities by their pinyin strings.
 */
package com.norsato.model;

import java.util.Comparator;

public class City
{
  public static final Comparator PINYIN_COMPARATOR = new PinyinComparator();
  String alias;
  String name;
  String pinyin;
  String province;
  private String remark;
  boolean visible;
  int id;
  boolean favorite;

  public final int getId()
  {
    return this.id;
  }

  public final void setRemark(String remark)
  {
    this.remark = remark;
  }

  public final String getRemark()
  {
    return this.remark;
  }

  public final void setId(int id)
  {
    this.id = id;
  }

  public final String getName()
  {
    return this.name;
  }

  public final void setName(String name)
  {
    this.name = name;
  }

  public final String getPinyin()
  {
    return this.pinyin;
  }

  public final void setPinyin(String pinyin)
  {
    this.pinyin = pinyin;
  }

  public final String getProvince()
  {
    return this.province;
  }

  public final void setProvince(String province)
  {
    this.province = province;
  }

  public final boolean isVisible()
  {
    return this.visible;
  }

  public final void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  public final String getAlias()
  {
    return this.alias;
  }

  public final void setAlias(String alias)
  {
    this.alias = alias;
  }

  @Override
  public int hashCode()
  {
    // Uses only id, matching equals; for example id 5 gives 36.
    return this.id + 31;
  }

  @Override
  public boolean equals(Object other)
  {
    boolean equal = true;
    // The same reference is equal without further checks.
    if (this != other)
    {
      if (other == null)
        equal = false;
      else if (getClass() != other.getClass())
        equal = false;
      else if (this.id != ((City)other).id)
        equal = false;
    }
    return equal;
  }

  public final boolean isFavorite()
  {
    return this.favorite;
  }

  public final void setFavorite(boolean favorite)
  {
    this.favorite = favorite;
  }
}
