package com.norsato.zhongyun.message;

import java.util.Date;
import java.util.List;

/**
 * 消息Store
 */
public interface MessageStore {
    /**
     * Lists are raw, untyped types; callers cast the elements themselves.
     */
    List listAll();

    List listReplies(String feedbackId);

    FeedBack submitFeedBack(String stationId, String content);

    long getMinId();

    long getMaxId();

    void setCursor(long key);

    List listSince(Date d);

    List listByType(int state, String stationName);

    List listByTarget(String stationId, int state);

}
