/*
 * Interface that adds no members beyond those of ManagerProvider.
 */
package com.norsato.zhongyun.collectcenter.persist;

import com.norsato.tern.ext.ManagerProvider;

public interface PersistentCollectible extends ManagerProvider {
}
