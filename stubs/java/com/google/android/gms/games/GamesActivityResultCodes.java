/*
 * Stand-in for Google Play services' com.google.android.gms.games.GamesActivityResultCodes (not
 * served here): result codes a Games screen answers besides RESULT_OK and RESULT_CANCELED, with
 * the library's values.
 */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {

	/**
	 * The library's RESULT_RECONNECT_REQUIRED is absent here.
	 */
	public static final int RESULT_SIGN_IN_FAILED = 10002;
	public static final int RESULT_LICENSE_FAILED = 10003;
	public static final int RESULT_APP_MISCONFIGURED = 10004;

	private GamesActivityResultCodes() {
	}
}
