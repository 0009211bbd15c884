/*
 * Exposes build-wide settings: whether this is a debug build, and the Twitter app credentials kept
 * as constants.
 */
package com.seltaren.officespin.utils;

import com.seltaren.officespin.BuildConfig;

public class UserUtils {

	// Twitter app keys, to be filled in for a real build.
	private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String TWITTER_SECRET_KEY = "YOUR_TWITTER_CONSUMER_SECRET";

	/** Debug switches (short daily interval, test purchases, robot player) follow the build. */
	public static boolean isInDebug() {
		// BuildConfig.DEBUG is a compile-time constant set by the build type, so it cannot change
		// at run time.
		return BuildConfig.DEBUG;
	}

	public static String getTwitterConsumerKey() {
		return TWITTER_CONSUMER_KEY;
	}

	public static String getTwitterSecretKey() {
		return TWITTER_SECRET_KEY;
	}
}
