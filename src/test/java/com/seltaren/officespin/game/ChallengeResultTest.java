/*
 * Plays the daily challenge through to its result page and checks both the win and the lose
 * variant. play() opens the challenge from DailyChallengeTest's dialog, marks the game tutorial as
 * seen, and sets MyProfile's average speed. It then builds GameMainActivity from the intent the
 * home screen fired. The debug build's robot plays on until main_dialog_layout shows, waiting at
 * most 300 × 100 ms. Host.server.reports is cleared first, so the win test sees only this game's
 * sponsor reports.
 */
package com.seltaren.officespin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltaren.officespin.Host;
import com.seltaren.officespin.MainActivity;
import com.seltaren.officespin.R;
import com.seltaren.officespin.dialogs.DailyChallengeTest;
import com.seltaren.officespin.engine.MyProfile;
import com.seltaren.officespin.model.CityModel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChallengeResultTest {

	/**
	 * The challenge game opened by play(); text() reads its views.
	 */
	private GameMainActivity game;

	/**
	 * Takes the daily challenge from the home screen as a player who has seen the game tutorial;
	 * the profile's average speed sets the time limit. The debug build's robot player turns the
	 * chair until the last move finishes the game.
	 */
	private void play(float averageSpeed) throws Exception {
		MainActivity home = DailyChallengeTest.openDialog();
		home.getSavedPref().closeGameTutorial();
		Host.server.reports.clear();
		MyProfile.setAverageSpeed(averageSpeed);
		home.findViewById(R.id.challange_btn).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		int moves = ((CityModel) intent.getSerializableExtra("city")).getMoves().length;
		// The chosen city must have 20 to 35 moves, and the failure message shows the actual
		// count.
		assertTrue(moves + " moves", moves >= 20 && moves <= 35);
		game = Robolectric.buildActivity(GameMainActivity.class, intent).setup().get();
		for (int i = 0; i < 300 && !game.findViewById(R.id.main_dialog_layout).isShown(); i++) {
			Host.settle(100);
		}
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	@Test
	public void finishingInTimeShowsTheWinPage() throws Exception {
		// At an average speed of 1, the robot finishes within the time limit.
		play(1);

		assertEquals("Congratulations!", text(R.id.title));
		assertEquals("Wake up and spin!", text(R.id.remarks));
		assertTrue(((ImageView) game.findViewById(R.id.sponsor_img)).getDrawable() instanceof BitmapDrawable);
		int shown = 0;
		// The reward counts up: sampled every 50 ms for 5 s, the number after the first character
		// never falls and never exceeds 100, and it ends at 100, taking the coins from 500 to 600.
		for (int i = 0; i < 100; i++) {
			Host.settle(50);
			int now = Integer.parseInt(text(R.id.challenge_coins).substring(1));
			assertTrue(shown + " then " + now, now >= shown && now <= 100);
			shown = now;
		}
		assertEquals(100, shown);
		assertEquals("600", text(R.id.coins));

		game.findViewById(R.id.fb_like).performClick();
		assertEquals("http://example.com/sponsor/1/facebook",
				shadowOf(game).getNextStartedActivity().getDataString());
		game.findViewById(R.id.visit_webpage).performClick();
		assertEquals("http://example.com/sponsor/1", shadowOf(game).getNextStartedActivity().getDataString());
		// Polls for up to about 5 s until three reports have reached the server, then checks they
		// came in order: the impression, the like, then the web visit.
		for (int i = 0; i < 500 && Host.server.reports.size() < 3; i++) {
			Thread.sleep(10);
		}
		assertEquals(Arrays.asList("impression/1", "fb/1", "web/1"), Host.server.reports);
	}

	@Test
	public void finishingLateShowsTheLosePage() throws Exception {
		// At 100000 the limit is missed: the lose page has no reward counter and the coins stay at
		// 500.
		play(100000);

		assertEquals("Loser!", text(R.id.title));
		assertEquals(game.getString(R.string.challenge_failed), text(R.id.offered_by));
		assertNull(game.findViewById(R.id.challenge_coins));
		assertEquals(500, MyProfile.getCoinsInt());
	}
}
