/*
 * Immutable holder pairing a string key and value with the Date it was recorded.
 */
package com.norsato.zhongyun.user;

import java.util.Date;

/**
 * 带时间戳
 */
public final class TimedEntry {

    public final String key;
    public final String value;
    public final Date timestamp;

    public TimedEntry(String key, String value, Date timestamp) {
        this.key = key;
        this.value = value;
        this.timestamp = timestamp;
    }
}
