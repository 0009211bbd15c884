/*
 * Checks how ParseEngine.saveHistory counts finished games into a GameHistory row, and reads that
 * table back through rows(). A player who is not logged in has no games kept. A logged-in player
 * with no active network has games added to a JSON log in SavePref. The first save made online
 * sends that log together with its own game, then clears the log.
 */
package com.seltaren.officespin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Game history: counted for Facebook players, kept in the preferences while offline. */
@RunWith(RobolectricTestRunner.class)
public class ParseEngineTest {

	/**
	 * rows is filled by the query's callback, so the list is empty until the looper has run it.
	 */
	private static List<ParseObject> rows() {
		final List<ParseObject> rows = new ArrayList<ParseObject>();
		// The first idle lets pending saves finish; the second, after the query, runs its callback
		// before the list is returned.
		shadowOf(Looper.getMainLooper()).idle();
		ParseQuery.getQuery("GameHistory").findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> found, ParseException e) {
				rows.addAll(found);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		return rows;
	}

	@Test
	public void historyWaitsOfflineAndAddsUpOnline() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SavePref pref = new SavePref(app.getSharedPreferences("myPref", 0));
		MyProfile.loadProfileLocal(pref);
		ParseEngine.saveHistory(app, pref, ParseEngine.PRACTICE_GAME);
		// The player is not logged in yet, so the practice game is not logged at all.
		assertEquals("", pref.getHistoryLogs());

		MyProfile.login(new JSONObject("{\"id\":\"42\",\"first_name\":\"Ann\"}"), pref);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network reads as offline; the original network info is kept so it can be
		// restored later.
		shadowOf(cm).setActiveNetworkInfo(null);
		ParseEngine.saveHistory(app, pref, ParseEngine.PRACTICE_GAME);
		ParseEngine.saveHistory(app, pref, ParseEngine.MULTIPLAYER_GAME);
		assertTrue(pref.getHistoryLogs().contains("\"practiceGamesFinished\":1"));
		// Both offline games wait in the preferences log, and nothing has reached the table.
		assertEquals(0, rows().size());

		shadowOf(cm).setActiveNetworkInfo(network);
		ParseEngine.saveHistory(app, pref, ParseEngine.CHALLENGE_GAME);
		// The first online save flushes the log along with its own challenge game and creates a
		// single row.
		assertEquals("", pref.getHistoryLogs());
		assertEquals(1, rows().size());
		// A second online save updates that row instead of adding one: multiplayer reaches 2, only
		// one of them online, and the game from before login is not counted.
		ParseEngine.saveHistory(app, pref, ParseEngine.MULTIPLAYER_GAME);
		List<ParseObject> rows = rows();
		assertEquals(1, rows.size());
		ParseObject row = rows.get(0);
		assertEquals("42", row.getString("facebookId"));
		assertEquals(1, row.getInt("practiceGamesFinished"));
		assertEquals(2, row.getInt("multiplayerGamesFinished"));
		assertEquals(1, row.getInt("multiplayerGamesFinishedWithInternetConnection"));
		assertEquals(1, row.getInt("dailyChallengesFinished"));
	}
}
