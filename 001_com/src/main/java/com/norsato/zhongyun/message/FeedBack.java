/*
 * Holds one feedback entry: who sent it, about which station, its title and content, when it was
 * sent, how many replies it has, and a state flag. The constructor passes the MessageSession and
 * key to the AbstractPersistent base. State starts at -1, and isMine treats only 1 as the caller's
 * own feedback. touch is the only path that changes timestamp: it stamps the current time and then
 * calls the base's save methods.
 */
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
     * 车站代码
     */
    private String stationCode;
    /**
     * 用户名
     */
    private String userName;
    /**
     * 反馈时间
     */
    private Date date;
    /**
     * 最后更新时间
     */
    private Date timestamp;
    /**
     * 反馈内容
     */
    private String content;
    /**
     * 车站名称
     */
    private String stationName;
    /**
     * 状态,默认-1,1为我的反馈
     */
    private int state = -1;
    /**
     * 回复数
     */
    private int replyCount;
    /**
     * 名称
     */
    private String name;
    /**
     * 用户ID
     */
    private String userId;

    public FeedBack(MessageSession ms, String key) {
        super(ms, key);
    }

    /**
     * Stores the count as given with no check, so zero or negative values are kept.
     */
    public final void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public final int getReplyCount() {
        return this.replyCount;
    }

    /**
     * Stores any int as given; only 1 counts as mine, and the default -1 means not marked.
     */
    public final void setState(int state) {
        this.state = state;
    }

    public final int getState() {
        return this.state;
    }

    /**
     * True only for exactly 1, so the default -1 and every other value read as not mine.
     */
    public final boolean isMine() {
        return (1 == this.state);
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final String getUserId() {
        return this.userId;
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

    public final void setStationCode(String stationCode) {
        this.stationCode = stationCode;
    }

    public final String getStationCode() {
        return this.stationCode;
    }

    public final void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public final String getStationName() {
        return this.stationName;
    }

    public final void setUserName(String userName) {
        this.userName = userName;
    }

    public final String getUserName() {
        return this.userName;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final String getContent() {
        return this.content;
    }

    public final void setDate(Date date) {
        this.date = date;
    }

    /**
     * date is the feedback time set by the caller, separate from timestamp, which only touch
     * changes.
     */
    public final Date getDate() {
        return this.date;
    }

    /**
     * Timestamp is set before saveIfSuppressed and save run, so both calls see the new time;
     * calling touch again overwrites it.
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
