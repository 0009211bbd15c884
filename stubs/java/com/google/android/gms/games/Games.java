/*
 * Stand-in for Google Play services' com.google.android.gms.games.Games (not served here): the
 * Games Api and scope a GoogleApiClient asks for, and the two services the game uses, kept for
 * the local player in the app's files folder.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {

	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	/**
	 * The library's Games also offers Achievements, Players and other services; only these two are
	 * here.
	 */
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Snapshots Snapshots = new Snapshots();

	private Games() {
	}
}
