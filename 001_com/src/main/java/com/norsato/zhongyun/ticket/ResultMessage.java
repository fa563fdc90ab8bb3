/*
 * An immutable result with title, message and type; KyOrder.pay returns one.
 */
package com.norsato.zhongyun.ticket;

/**
 * 操作结果信息
 * 
 *
 */
public final class ResultMessage {
    public final String title;
    public final String message;
    public final int type;
    
    public ResultMessage(final String title, final String message, final int type) {
        this.title = title;
        this.message = message;
        this.type = type;
    }
}
