/*
 * Stand-in for the AMap SDK's BitmapDescriptorFactory, for running the app without the map renderer.
 */
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId);
	}
}
