/*
 * Stand-in for the Parse Android SDK 1.x PushService: no pushes arrive here, so it only
 * records the activity a push without its own target would open.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {

	private static Class<? extends Activity> defaultPushCallback;

	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
		defaultPushCallback = cls;
	}
}
