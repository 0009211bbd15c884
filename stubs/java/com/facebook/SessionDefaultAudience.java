/*
 * Stand-in for the Facebook Android SDK 3.x SessionDefaultAudience: who sees what the app
 * posts. The app configures FRIENDS; the stand-in's graph keeps posts for the local account.
 */
package com.facebook;

public enum SessionDefaultAudience {
	/**
	 * Only FRIENDS; the SDK also has NONE, ONLY_ME and EVERYONE.
	 */
	FRIENDS
}
