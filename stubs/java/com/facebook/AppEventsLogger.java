/*
 * Stand-in for the Facebook Android SDK 3.x AppEventsLogger: app activation events go
 * nowhere here, so activateApp does nothing.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
	}
}
