package com.norsato.zhongyun.message;

import com.norsato.tern.ext.AbstractPersistent;
import com.norsato.zhongyun.message.a.MessageSession;

import java.util.Date;

/**
 * 反馈
 */
public class FeedBack extends AbstractPersistent {
    /**
     * 标题
     */
    private String title;
    /**
     * 摘要
     */
    private String summary;
    /**
     * 链接
     */
    private String link;
    /**
     * 反馈时间
     */
    private Date date;
    /**
     * 最后更新时间
     */
    private Date timestamp;
    /**
     * 备注信息
     */
    private String remark;
    /**
     * 反馈内容
     */
    private String content;
    /**
     * 状态,默认-1,1为已处理
     */
    private int state = -1;
    /**
     * 评分
     */
    private int rating;
    /**
     * 名称
     */
    private String name;
    /**
     * 反馈回复
     */
    private String reply;

    /**
     * Takes the owning message session and the key, both passed to the persistent base.
     */
    public FeedBack(MessageSession ms, String key) {
        super(ms, key);
    }

    /**
     * Any int is accepted; no range is checked.
     */
    public final void setRating(int rating) {
        this.rating = rating;
    }

    public final int getRating() {
        return this.rating;
    }

    /**
     * Stores any int as given; only 1 counts as resolved, and the default -1 means not yet
     * handled.
     */
    public final void setState(int state) {
        this.state = state;
    }

    public final int getState() {
        return this.state;
    }

    /**
     * True only for exactly 1, so the default -1 and every other value read as unresolved.
     */
    public final boolean isResolved() {
        return (1 == this.state);
    }

    public final void setReply(String reply) {
        this.reply = reply;
    }

    public final String getReply() {
        return this.reply;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setSummary(String summary) {
        this.summary = summary;
    }

    public final String getSummary() {
        return this.summary;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final String getContent() {
        return this.content;
    }

    public final void setLink(String link) {
        this.link = link;
    }

    public final String getLink() {
        return this.link;
    }

    public final void setRemark(String remark) {
        this.remark = remark;
    }

    public final String getRemark() {
        return this.remark;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    public final Date getDate() {
        return this.date;
    }

    /**
     * The timestamp is set before either save call, so the saved record carries the new time;
     * saveIfSuppressed runs before save.
     */
    public final void touch() {
        this.timestamp = new Date();
        this.saveIfSuppressed();
        this.save();
    }

    public final Date getTimestamp() {
        return this.timestamp;
    }

}
