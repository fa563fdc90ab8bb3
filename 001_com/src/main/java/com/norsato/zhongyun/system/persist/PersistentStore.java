package com.norsato.zhongyun.system.persist;

import com.norsato.tern.ext.ManagerProvider;

/**
 * 持久化存储接口
 * 
 *
 */
public interface PersistentStore extends ManagerProvider {

}
