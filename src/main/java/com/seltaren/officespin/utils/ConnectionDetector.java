/*
 * Answers connectivity questions from ConnectivityManager's active network, with an instance form
 * for callers that hold a Context. It also checks URL syntax, which needs no network.
 */
package com.seltaren.officespin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

public class ConnectionDetector {

	private Context mContext;

	public ConnectionDetector(Context context) {
		mContext = context;
	}

	public boolean isConnectingToInternet() {
		return isConnectionToInternet(mContext);
	}

	/** True when the active network is connected. */
	public static boolean isConnectionToInternet(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** True when the active connection is Wi-Fi (no mobile data is used). */
	public static boolean isWifiAvailable(Context context) {
		// The connectivity check runs first, so getType is reached only when an active network was
		// found.
		return isConnectionToInternet(context)
				&& activeNetwork(context).getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isURLValid(String url) {
		// matches requires the whole string to be a web URL, and null gives false instead of an
		// exception.
		return url != null && Patterns.WEB_URL.matcher(url).matches();
	}
}
