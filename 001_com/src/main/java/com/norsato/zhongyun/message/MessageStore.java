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

    List listByAuthor(String author);

    FeedBack findFeedBack(String id, String route);

    long getMinId();

    long getMaxId();

    void setCursor(long key);

    List listSince(Date d);

    List listByType(int readStatus, String route);

    List listByTarget(String user, int type);

}
