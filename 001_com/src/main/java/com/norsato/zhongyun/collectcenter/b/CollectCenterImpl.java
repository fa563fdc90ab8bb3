/*
 * Keeps the AppCore passed to its constructor and pairs it with an inner ClassStore, created at
 * construction, which serves as this collection's PersistentCollectible.
 */
package com.norsato.zhongyun.collectcenter.b;

import com.norsato.tern.Store;
import com.norsato.zhongyun.AppCore;
import com.norsato.zhongyun.collectcenter.Collectible;
import com.norsato.zhongyun.collectcenter.persist.PersistentCollectible;

/**
 * 收藏集
 */
public final class CollectCenterImpl implements Collectible{
    PersistentCollectible store ;
    AppCore context ;
    public CollectCenterImpl(AppCore context){
        this.context = context ;
        this.store = new ClassStore();
    }
    final class ClassStore implements PersistentCollectible{
        @Override
        public final Store getManager(Class c){
            return null;
        }

    }
}
