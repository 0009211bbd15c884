/*
 * Caches display and memory facts in static fields filled by getScreenDetails and
 * getMemoryDetails, and every getter depends on those two calls. Until they run, width and height
 * read 0, density reads 1 and lowMemory reads false. It also builds the server's base URL and
 * shows the shared no-connection toast.
 */
package com.seltaren.officespin.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.Toast;

/**
 * Screen and memory details read once at start-up (MainActivity.onCreate), before any class
 * that caches them in a static field is loaded, and the game server's address.
 */
public class Constants {

	/** The least time in ms between two tutorial or warning animations. */
	public static final int WAIT_ANIMATION_FINISH_TIME = 500;

	/** Devices whose heap limit is at most this many MB get the low-memory art. */
	private static final int LOW_MEMORY_CLASS = 32;

	private static final String SERVER_URL_PROPERTY = "officespin.server.url";
	private static final String SERVER_URL = "http://203.0.113.10/";

	private static final String NO_INTERNET_MESSAGE = "No internet connection. Please check your connection and try again.";

	private static int screenWidth;
	private static int screenHeight;
	/**
	 * Starts at 1, so a dp-to-px conversion made before getScreenDetails leaves values unscaled.
	 */
	private static float pixelDensity = 1;
	private static boolean lowMemory;

	public static void getScreenDetails(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		pixelDensity = metrics.density;
	}

	public static void getMemoryDetails(Activity activity) {
		ActivityManager am = (ActivityManager) activity
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Example: a memory class of 32 MB counts as low, while 48 does not.
		lowMemory = am.getMemoryClass() <= LOW_MEMORY_CLASS;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	/** Pixels per dp. */
	public static float getPixelDensity() {
		return pixelDensity;
	}

	public static boolean isLowMemory() {
		return lowMemory;
	}

	/**
	 * The margin in px, left and right, that leaves a 3:4 portrait area of full height in the
	 * middle of a screen wider than that (a landscape screen); 0 on narrower screens.
	 */
	public static int getMarginToTransformAspectRatio() {
		// Example: a 1920 x 1080 landscape screen gives 810 px of portrait width and a margin of
		// 555 px on each side. A 1080 x 1920 portrait screen gives 1440, which is wider than the
		// screen, so the result is 0.
		int portraitWidth = screenHeight * 3 / 4;
		if (screenWidth <= portraitWidth) {
			return 0;
		}
		return (screenWidth - portraitWidth) / 2;
	}

	public static void showNoInternetMessage(Context context) {
		Toast.makeText(context, NO_INTERNET_MESSAGE, Toast.LENGTH_LONG).show();
	}

	/**
	 * The game server's base address, ending in "/": the system property officespin.server.url
	 * when set, otherwise the game's own server.
	 */
	public static String getServerUrl() {
		String url = System.getProperty(SERVER_URL_PROPERTY, SERVER_URL);
		// A value set without the trailing slash gets one, so callers can append a path such as
		// upload directly.
		return url.endsWith("/") ? url : url + "/";
	}
}
