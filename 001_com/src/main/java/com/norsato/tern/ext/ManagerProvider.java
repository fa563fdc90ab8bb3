/*
 * Maps an entity class to the Store that manages it; AbstractPersistent queries it with its
 * runtime class.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Store;

public interface ManagerProvider {

    /**
     * 获取对象管理器
     */
    Store getManager(Class type);

}
