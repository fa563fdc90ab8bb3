/*
 * Stand-in for the AMap SDK's MapView, for running the app without the map renderer: a plain
 * FrameLayout that draws no map. Its map counts as loaded once the view is attached after onResume,
 * and a marker's info window shows as a label in its middle.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final AMap map = new AMap(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	/**
	 * Counts the map loaded on the next UI pass, though nothing is drawn.
	 */
	public void onResume() {
		post(new Runnable() {
			@Override
			public void run() {
				map.loaded();
			}
		});
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}
}
