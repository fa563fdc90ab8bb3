/*
 * Stand-in for the AMap SDK's CameraUpdate, for running the app without the map renderer: a new
 * camera centre or zoom level, or both.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;
	final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
