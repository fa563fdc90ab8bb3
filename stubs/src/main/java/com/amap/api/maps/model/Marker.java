/*
 * Stand-in for the AMap SDK's Marker, for running the app without the map renderer: its info
 * window is a label in the middle of the map view, the marker's title over its icon.
 */
package com.amap.api.maps.model;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class Marker {
	private final ViewGroup mapView;
	private final String title;
	private final BitmapDescriptor icon;
	private LatLng position;
	private TextView infoWindow;

	public Marker(ViewGroup mapView, MarkerOptions options) {
		this.mapView = mapView;
		title = options.title;
		icon = options.icon;
		position = options.position;
	}

	public void showInfoWindow() {
		if (infoWindow == null) {
			infoWindow = new TextView(mapView.getContext());
			infoWindow.setText(title);
			infoWindow.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, icon == null ? 0 : icon.resId);
			// Centred in the map view, not over the marker as in the real SDK.
			mapView.addView(infoWindow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}
}
