package com.norsato.model;

import java.util.Comparator;

public class City
{
  /**
   * Sorts by pinyin; every city compared must have a non-null pinyin.
   */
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

  public final void setRemark(String paramString)
  {
    this.remark = paramString;
  }

  public final String getRemark()
  {
    return this.remark;
  }

  public final void setId(int paramInt)
  {
    this.id = paramInt;
  }

  public final String getName()
  {
    return this.name;
  }

  public final void setName(String paramString)
  {
    this.name = paramString;
  }

  public final String getPinyin()
  {
    return this.pinyin;
  }

  public final void setPinyin(String paramString)
  {
    this.pinyin = paramString;
  }

  public final String getProvince()
  {
    return this.province;
  }

  public final void setProvince(String paramString)
  {
    this.province = paramString;
  }

  public final boolean isVisible()
  {
    return this.visible;
  }

  public final void setVisible(boolean paramBoolean)
  {
    this.visible = paramBoolean;
  }

  public final String getAlias()
  {
    return this.alias;
  }

  public final void setAlias(String paramString)
  {
    this.alias = paramString;
  }

  @Override
  public int hashCode()
  {
    // Depends only on id, consistent with equals; for example id 5 hashes to 36.
    return this.id + 31;
  }

  @Override
  public boolean equals(Object paramObject)
  {
    // Cities are equal when they have the same class and the same id; name, pinyin and the other
    // fields are ignored.
    boolean bool = true;
    if (this != paramObject)
    {
      if (paramObject == null)
        bool = false;
      else if (getClass() != paramObject.getClass())
        bool = false;
      else if (this.id != ((City)paramObject).id)
        bool = false;
    }
    return bool;
  }

  public final boolean isFavorite()
  {
    return this.favorite;
  }

  public final void setFavorite(boolean paramBoolean)
  {
    this.favorite = paramBoolean;
  }
}
