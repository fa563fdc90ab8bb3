/*
 * Stand-in for the AMap SDK's LatLng, for running the app without the map renderer: a point,
 * latitude first.
 */
package com.amap.api.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
