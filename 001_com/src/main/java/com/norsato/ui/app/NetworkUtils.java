/*
 * Asks the system ConnectivityManager for the active network; a missing service and a missing
 * network both count as offline.
 */
package com.norsato.ui.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks for the screens.
 */
public final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * True when there is an active network and it is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = conn == null ? null : conn.getActiveNetworkInfo();
		// A network that exists but is still connecting gives false.
		return ni != null && ni.isConnected();
	}
}
