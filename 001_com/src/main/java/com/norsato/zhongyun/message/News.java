/*
 * Holds one news item: title, picture address, content, type, publish date and an update
 * timestamp, plus an in-memory Bitmap of its picture. The MessageSession and key go to the
 * AbstractPersistent base. touch stamps the current time before calling the base's save methods,
 * and no setter exists for timestamp.
 */
package com.norsato.zhongyun.message;

import android.graphics.Bitmap;

import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.zhongyun.message.a.MessageSession;

import java.io.Serializable;
import java.util.Date;

/**
 * 资讯
 */
public class News extends AbstractPersistent implements Serializable {
    /**
     * 资讯图片地址
     */
    private String picture;
    /**
     * 资讯标题
     */
    private String title;
    /**
     * 最后更新时间
     */
    private Date timestamp;
    /**
     * 发布时间
     */
    private Date date;
    /**
     * 资讯类型
     */
    private int type;
    /**
     * 备注信息
     */
    private String content;
    /**
     * 资讯图片
     */
    private transient Bitmap bitmap;

    public News(MessageSession ms, String key) {
        super(ms, key);
    }

    public final String getContent() {
        return this.content;
    }

    /**
     * bitmap is transient, so Java serialization skips it and a deserialized News has a null
     * bitmap until it is set again.
     */
    public final void setBitmap(Bitmap bitmap){
        this.bitmap = bitmap;
    }

    public final Bitmap getBitmap(){
        return this.bitmap;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getPicture() {
        return this.picture;
    }

    public final void setPicture(String picture) {
        this.picture = picture;
    }

    public final int getType() {
        return this.type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final Date getDate() {
        return this.date;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    public final void touch() {
        this.timestamp = new Date();
        this.saveIfSuppressed();
        this.save();
    }

    public final Date getTimestamp() {
        return this.timestamp;
    }

}
