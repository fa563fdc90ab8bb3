/*
 * Manager provider for message entities that adds a flush operation.
 */
package com.norsato.zhongyun.message.a;

import com.norsato.tern.ext.ManagerProvider;

/**
 * 消息会话
 */
public interface MessageSession extends ManagerProvider{
    void flush() ;
}
