/*
 * Counter cell keyed by a string: value is the current count and savedValue the last committed
 * one, so the slot is dirty while they differ and set while value is non-zero.
 */
package com.norsato.tern.ext;

public class CacheSlot {

    public CacheSlot(final String key) {
        this.key = key;
    }

    /**
     * key容器
     */
    public final String key;

    /**
     * 内容容器
     */
    public volatile int value;

    /**
     * 已保存
     */
    public volatile int savedValue;

    /**
     * 同步时服务器返回的计数（hold列）
     */
    public volatile int hold;

    public final boolean isDirty() {
        return this.savedValue != this.value;
    }

    public final boolean isSet() {
        return this.value != 0;
    }

}
