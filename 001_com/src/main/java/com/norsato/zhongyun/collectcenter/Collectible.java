/*
 * Empty marker interface that declares no methods of its own.
 */
package com.norsato.zhongyun.collectcenter;

public interface Collectible {
}
