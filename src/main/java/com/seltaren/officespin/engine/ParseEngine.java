package com.seltaren.officespin.engine;

import android.content.Context;
import android.util.Log;

import com.seltaren.officespin.model.GameHistoryModel;
import com.seltaren.officespin.utils.ConnectionDetector;
import com.google.gson.Gson;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

/**
 * Counts finished games and pushes them as deltas to the Parse "GameHistory" class, keyed by
 * Facebook id.
 */
public class ParseEngine {

	// game history types
	public static final int MULTIPLAYER_GAME = 0;
	public static final int PRACTICE_GAME = 1;
	public static final int CHALLENGE_GAME = 2;
	public static final int COLLECT_COINS = 3;

	

	/**
	 * Pending counts read from prefs are added to the current game. When online, the whole
	 * accumulated batch is sent and the local log is emptied once the background query has
	 * started; a failed query puts the batch back.
	 */
	public static void saveHistory(Context context, final SavePref savePref,
			int gameType) {
		// only for logged player
		if (!MyProfile.isLogged())
			return;

		// get local history

		String localHistory = savePref.getHistoryLogs();

		Gson gson = new Gson();
		GameHistoryModel history;

		if (localHistory.length() > 0) {
			history = gson.fromJson(localHistory, GameHistoryModel.class);
		} else {
			history = new GameHistoryModel();
		}
		// server side
		switch (gameType) {
		case MULTIPLAYER_GAME:
			history.multiplayerGamesFinished++;
			break;
		case PRACTICE_GAME:
			history.practiceGamesFinished++;
			break;
		case COLLECT_COINS:
			history.dailyGiveawayTaken++;
			break;
		case CHALLENGE_GAME:
			history.dailyChallengesFinished++;
			break;
		}

		// check internet connection
		if (ConnectionDetector.isConnectionToInternet(context)) {
			// Counts only the current game, not multiplayer games queued while offline.
			if (gameType == MULTIPLAYER_GAME) {
				history.multiplayerGamesFinishedWithInternetConnection++;
			}
			getParseHistory(history, savePref);

			// clear local storage
			savePref.saveHistoryLogs("");
		} else {
			saveLocal(savePref, history);

		}
	}

	/**
	 * Overwrites the whole log. The model already includes earlier pending counts.
	 */
	public static void saveLocal(SavePref savePref, GameHistoryModel history) {
		Gson gson = new Gson();
		String serialize = gson.toJson(history);
		savePref.saveHistoryLogs(serialize);
	}

	// get data from Parse server
	public static void getParseHistory(final GameHistoryModel model, final SavePref savePref) {

		ParseQuery<ParseObject> query = ParseQuery.getQuery("GameHistory");
		query.whereEqualTo("facebookId", MyProfile.getFacebookId());
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> result, ParseException e) {
				// query failed: the counts wait in the local log for the next try
				if (result == null) {
					saveLocal(savePref, model);
					return;
				}
				Log.d("parse response", result.toString());
				sendHistoryToParseServer(result, model);
			}
		});
	}

	// update data on Parseserver
	public static void sendHistoryToParseServer(List<ParseObject> result,
			GameHistoryModel model) {

		// Server values are increased by the local deltas, for example 10 + 3 = 13. Only the first
		// matching row is updated.
		if (result.size() > 0) // object exist
		{
			ParseObject objectUpdate = result.get(0);
			objectUpdate.put("multiplayerGamesFinished",
					objectUpdate.getInt("multiplayerGamesFinished")
							+ model.multiplayerGamesFinished);
			objectUpdate.put(
					"multiplayerGamesFinishedWithInternetConnection",
					objectUpdate
							.getInt("multiplayerGamesFinishedWithInternetConnection")
							+ model.multiplayerGamesFinishedWithInternetConnection);
			objectUpdate.put("practiceGamesFinished",
					objectUpdate.getInt("practiceGamesFinished")
							+ model.practiceGamesFinished);
			objectUpdate.put("dailyChallengesFinished",
					objectUpdate.getInt("dailyChallengesFinished")
							+ model.dailyChallengesFinished);
			objectUpdate.put("dailyGiveawayTaken",
					objectUpdate.getInt("dailyGiveawayTaken") + model.dailyGiveawayTaken);
			objectUpdate.saveInBackground();
		} else {
			// With no row yet, the current counts become the initial values.
			ParseObject object = new ParseObject("GameHistory");
			object.put("facebookId", MyProfile.getFacebookId());
			object.put("multiplayerGamesFinished",
					model.multiplayerGamesFinished);
			object.put("multiplayerGamesFinishedWithInternetConnection",
					model.multiplayerGamesFinishedWithInternetConnection);
			object.put("practiceGamesFinished", model.practiceGamesFinished);
			object.put("dailyChallengesFinished", model.dailyChallengesFinished);
			object.put("dailyGiveawayTaken", model.dailyGiveawayTaken);
			object.saveInBackground();
		}
	}

}
