/*
 * Stand-in for Google Play services' com.google.android.gms.games.leaderboard.Leaderboards (not
 * served here). The local player's best score per leaderboard id is kept in
 * files/games/leaderboards.properties of the client's context; it is the player's score for any
 * time span and collection. Calls while the client is not connected keep nothing and answer
 * STATUS_CLIENT_RECONNECT_REQUIRED. The leaderboard screen is a plain intent naming the board.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Leaderboards {

	private static final String ACTION_VIEW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
	private static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

	public static final class LoadPlayerScoreResult implements Result {

		private final Status status;
		private final LeaderboardScore score;

		LoadPlayerScoreResult(Status status, LeaderboardScore score) {
			this.status = status;
			this.score = score;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		/** Null when the player has no score on the board. */
		public LeaderboardScore getScore() {
			return score;
		}
	}

	private static final Object LOCK = new Object();

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent(ACTION_VIEW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
	}

	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(
			final GoogleApiClient client, final String leaderboardId, int span,
			int leaderboardCollection) {
		return new PendingResult<LoadPlayerScoreResult>() {

			@Override
			protected LoadPlayerScoreResult produce() {
				if (!client.isConnected()) {
					return new LoadPlayerScoreResult(new Status(
							GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED), null);
				}
				synchronized (LOCK) {
					String value = load(client).getProperty(leaderboardId);
					return new LoadPlayerScoreResult(new Status(GamesStatusCodes.STATUS_OK),
							value == null ? null : new LeaderboardScore(Long.parseLong(value)));
				}
			}
		};
	}

	/** Keeps the score when it beats the player's best on the board. */
	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		if (!client.isConnected()) {
			return;
		}
		synchronized (LOCK) {
			Properties scores = load(client);
			String best = scores.getProperty(leaderboardId);
			// A higher score always counts as better here; the library follows the board's own
			// sort order, so on a smaller-is-better board it would keep the lowest score instead.
			if (best != null && Long.parseLong(best) >= score) {
				return;
			}
			scores.setProperty(leaderboardId, String.valueOf(score));
			File file = file(client);
			file.getParentFile().mkdirs();
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					scores.store(out, null);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				Log.e("Leaderboards", "cannot keep score", e);
			}
		}
	}

	private static File file(GoogleApiClient client) {
		return new File(client.getContext().getFilesDir(), "games/leaderboards.properties");
	}

	private static Properties load(GoogleApiClient client) {
		Properties scores = new Properties();
		File file = file(client);
		if (file.exists()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					scores.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Log.e("Leaderboards", "cannot read scores", e);
			}
		}
		return scores;
	}
}
