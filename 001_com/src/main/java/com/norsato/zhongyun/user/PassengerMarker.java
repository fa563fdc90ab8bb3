/*
 * An empty interface with no methods, usable only as a type marker.
 */
package com.norsato.zhongyun.user;

public interface PassengerMarker {
}
