/*
 * Declares message queries: listing feedback and replies, submitting feedback, filtering by date,
 * state or station, and reading the newest-news and last-fetch times.
 */
package com.norsato.zhongyun.message;

import java.util.Date;
import java.util.List;

/**
 * 消息Store
 */
public interface MessageStore {
    List listAll();

    List listReplies(String feedbackId);

    FeedBack submitFeedBack(String stationId, String content);

    long getNewestNewsTime();

    long getLastFetchTime();

    void setLastFetchTime(long time);

    List listSince(Date d);

    List listByType(int state, String stationName);

    List listByTarget(String stationId, int state);

}
