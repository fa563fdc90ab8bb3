/*
 * A marker type for addressable objects; it adds no members of its own.
 */
package com.norsato.mobile.persistence;

import com.norsato.tern.Addressable;

public interface RemotePersistent extends Addressable {
}
