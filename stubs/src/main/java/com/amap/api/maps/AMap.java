/*
 * Stand-in for the AMap SDK's AMap, for running the app without the map renderer: it keeps its
 * markers and camera and tells its listener once when the map has loaded.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	public static final int LOCATION_TYPE_LOCATE = 1;
	public static final int LOCATION_TYPE_MAP_ROTATE = 2;

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	private final MapView view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private OnMapLoadedListener loadedListener;
	private boolean loaded;
	private LatLng cameraTarget;
	private float cameraZoom;
	private int myLocationType = LOCATION_TYPE_LOCATE;

	AMap(MapView view) {
		this.view = view;
	}

	void loaded() {
		if (!loaded) {
			loaded = true;
			if (loadedListener != null) {
				loadedListener.onMapLoaded();
			}
		}
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		loadedListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		// Kept but never drawn here; only its info window shows.
		Marker marker = new Marker(view, options);
		markers.add(marker);
		return marker;
	}

	/**
	 * Only stored here; no map moves or redraws.
	 */
	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			cameraTarget = update.target;
		}
		if (update.zoom != null) {
			cameraZoom = update.zoom;
		}
	}

	public void setMyLocationType(int type) {
		myLocationType = type;
	}
}
