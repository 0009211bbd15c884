/*
 * Formats elapsed milliseconds as clock text for the game screens.
 */
package com.seltaren.officespin.utils;

public class TimeUtilities {

	/**
	 * "mm:ss" followed by the given number of decimals of the seconds (cut, not rounded), like
	 * the game clock: 75340 ms gives "01:15.3" with 1 decimal and "01:15.34" with 2.
	 */
	public static String getMinSecMilisec(long milliseconds, int decimals) {
		long minutes = milliseconds / 60000;
		long seconds = (milliseconds / 1000) % 60;
		// Minutes are not capped at 59 or at two digits: 6000000 ms gives "100:00".
		String time = (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
		if (decimals > 0) {
			// Adding 1000 and then dropping the first digit pads to three digits: 75005 gives
			// "005".
			String fraction = String.valueOf(1000 + milliseconds % 1000).substring(1);
			// More than three decimals are cut to three.
			time += "." + fraction.substring(0, Math.min(decimals, 3));
		}
		return time;
	}

	/** A finished run's time as shown on the result screen: "mm:ss.s". */
	public static String milliSecondsToString(long milliseconds) {
		return getMinSecMilisec(milliseconds, 1);
	}

	public static double getSecondsInFloat(long milliseconds) {
		return milliseconds / 1000.0;
	}
}
