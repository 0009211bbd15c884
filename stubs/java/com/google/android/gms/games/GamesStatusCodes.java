/*
 * Stand-in for Google Play services' com.google.android.gms.games.GamesStatusCodes (not served
 * here): the status codes the game reads, with the library's values.
 */
package com.google.android.gms.games;

public final class GamesStatusCodes {

	public static final int STATUS_OK = 0;
	public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
	public static final int STATUS_NETWORK_ERROR_STALE_DATA = 3;
	public static final int STATUS_NETWORK_ERROR_NO_DATA = 4;
	public static final int STATUS_GAME_NOT_FOUND = 9;
	public static final int STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE = 4002;
	public static final int STATUS_SNAPSHOT_CONFLICT = 4004;

	private GamesStatusCodes() {
	}
}
