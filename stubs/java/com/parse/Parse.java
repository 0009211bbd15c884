/*
 * Stand-in for the Parse Android SDK 1.x Parse class and the game's Parse server behind it:
 * initialize begins the app's local object store (ParseStore), empty, in memory, for as long as
 * the app's process lives.
 */
package com.parse;

import android.content.Context;

public class Parse {

	public static void initialize(Context context, String applicationId, String clientKey) {
		// All three arguments are ignored.
		ParseStore.clear();
		ParseInstallation.clearCurrent();
	}
}
