/*
 * Stand-in for the AMap SDK's BitmapDescriptor, for running the app without the map renderer: a
 * marker's image, by resource id.
 */
package com.amap.api.maps.model;

public final class BitmapDescriptor {
	final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}
}
