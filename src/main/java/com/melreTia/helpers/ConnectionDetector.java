package com.melreTia.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network right now.
 */
public class ConnectionDetector {

	Context myContext;

	public ConnectionDetector(Context context) {
		myContext = context;
	}

	/**
	 * True only when the active network reports itself connected; false with no active network
	 * or no ConnectivityManager.
	 */
	@SuppressWarnings("deprecation")
	public boolean isConnectingToInternet() {
		ConnectivityManager manager = (ConnectivityManager) myContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
