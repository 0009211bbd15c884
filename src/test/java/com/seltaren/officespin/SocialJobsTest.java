/*
 * Drives each social feature from the home screen and checks its effect on the local Facebook
 * graph, the Twitter server, Play Games, the snapshot file and the Parse store. click waits a
 * second of looper time after every tap, and settleUntil polls longer for work done on background
 * threads. Twitter sign-in pauses the activity and builds the activity it started from that
 * intent. It then feeds the result back before resuming, as a browser round trip would. Static
 * state such as MyProfile and the ShopController flags is read and set directly to check that each
 * reward is paid only once.
 */
package com.seltaren.officespin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.LocalGraph;
import com.facebook.widget.WebDialog;
import com.google.android.gms.games.Games;
import com.google.gson.Gson;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.seltaren.officespin.dialogs.ShopController;
import com.seltaren.officespin.engine.HomeScreenUI;
import com.seltaren.officespin.engine.MyProfile;
import com.seltaren.officespin.engine.twitter.TwitterWebviewActivity;
import com.seltaren.officespin.game.GameMainActivity;
import com.seltaren.officespin.mapScreeen.CitiesManager;
import com.seltaren.officespin.model.CloudDataModel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.TwitterApiStub;

/**
 * Facebook, Twitter, leaderboard, cloud save, game history and invites, each run from the home
 * screen through the stand-ins as a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * A second of looper time after each tap lets its animations and posted callbacks run before
	 * the next assertion.
	 */
	private static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		Host.settle(1000);
	}

	/** Runs the app until the condition holds, for as long as a background task may take. */
	private static void settleUntil(BooleanSupplier done) throws Exception {
		// Runs up to 300 rounds of settle(100). Each round runs two slices, at t = 0 and t = 100,
		// so the loop allows up to 300 × 200 ms = 60 s of looper time.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Host.settle(100);
		}
	}

	/** Plays the browser on the Twitter sign-in the activity started and hands back its answer. */
	private static void signInToTwitter(ActivityController<MainActivity> c) throws Exception {
		// Pausing first matches the app going to the background while the sign-in page is open.
		MainActivity a = c.pause().get();
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		TwitterWebviewActivity web = Robolectric
				.buildActivity(TwitterWebviewActivity.class, started.intent).setup().get();
		WebView view = (WebView) web.findViewById(R.id.webView1);
		// signIn takes the URL the app passed in the URL extra and returns the callback URL that
		// the web view then receives.
		String callback = TwitterApiStub.signIn(started.intent.getStringExtra("URL"));
		// true means the web view client caught the callback itself and set the activity's result
		// instead of loading the page.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, callback));
		// The sign-in activity's result code and intent are delivered to the paused home activity
		// as an activity result.
		shadowOf(a).receiveResult(started.intent, shadowOf(web).getResultCode(),
				shadowOf(web).getResultIntent());
		c.resume();
		Host.settle(1000);
	}

	/** Leaves the app for a moment (a browser page) and comes back. */
	private static void comeBack(ActivityController<MainActivity> c) throws Exception {
		c.pause().resume();
		Host.settle(1000);
	}

	/**
	 * A greyed reward button shows its grey drawable and no longer takes taps.
	 */
	private static void assertGreyed(Activity a, int id, int greyDrawable) {
		ImageView button = (ImageView) a.findViewById(id);
		assertEquals(greyDrawable, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertFalse(button.isClickable());
	}

	@Test
	public void facebookLoginButtonSwitchesProfile() throws Exception {
		MainActivity a = Host.launch().get();
		String guest = text(a, R.id.username);

		ImageView picture = (ImageView) a.findViewById(R.id.profileImage);
		// Logging in switches the profile from the guest to the local graph's default account.
		click(a, R.id.login_button);
		assertEquals("Local", text(a, R.id.username));
		assertEquals("Log out", text(a, R.id.login_button));
		assertEquals("100000000000001", MyProfile.getPlayerId());
		// Fetches the same picture the app downloads and takes one pixel of it. The app loads the
		// picture on a background thread, so the test polls until the shown pixel matches.
		byte[] png = LocalGraph.picture(MyProfile.getFacebookUrl());
		int colour = BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0);
		IntSupplier shown = () -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(25, 25);
		settleUntil(() -> shown.getAsInt() == colour);
		assertEquals(colour, shown.getAsInt());

		click(a, R.id.login_button);
		assertEquals(guest, text(a, R.id.username));
		assertEquals("Log in with Facebook", text(a, R.id.login_button));
		// Logging out restores the guest name and the default profile drawable.
		assertEquals(R.drawable.default_profile_picture, shadowOf(picture.getDrawable()).getCreatedFromResId());

		// A second login picks the same profile by its Facebook id; the profile the cloud save
		// sends takes the account's new name.
		LocalGraph.setMe("100000000000001", "Lee", "Player");
		click(a, R.id.login_button);
		// Two profiles exist, the guest at index 0 and the Facebook account at index 1. A second
		// login reuses index 1 instead of adding a third, and renames it.
		assertEquals(2, MyProfile.cloudData.profiles.size());
		assertEquals("Lee", text(a, R.id.username));
		assertEquals("Lee", MyProfile.cloudData.profiles.get(1).name);
	}

	@Test
	public void facebookShareLogsInPostsAndThanks() throws Exception {
		MainActivity a = Host.launch().get();
		// imageButton2 shares on Facebook. One tap logs in, posts one feed entry and shows the
		// thank-you alert.
		click(a, R.id.imageButton2);
		assertEquals(1, LocalGraph.getFeed().size());
		assertTrue(LocalGraph.getFeed().get(0).getString("message").startsWith("Invite your friends"));
		assertEquals(a.getString(R.string.thank_you_for_sharing),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A second share posts again, so the feed grows to 2 entries.
		click(a, R.id.imageButton2);
		assertEquals(2, LocalGraph.getFeed().size());
	}

	@Test
	public void twitterShareSignsInThenTweets() throws Exception {
		ActivityController<MainActivity> c = Host.launch();
		MainActivity a = c.get();
		// The Twitter server is static and shared across tests, so its tweets are cleared to count
		// from zero.
		Host.twitter.tweets.clear();
		click(a, R.id.imageButton3);
		signInToTwitter(c);
		// The tweet is sent in the background after sign-in, so the test polls for it.
		settleUntil(() -> Host.twitter.tweets.size() > 0);
		assertEquals(1, Host.twitter.tweets.size());
		assertEquals(Host.twitter.account, Host.twitter.tweets.get(0).user);
		assertTrue(Host.twitter.tweets.get(0).text.startsWith("Invite your friends"));

		// With the token stored it tweets at once.
		click(a, R.id.imageButton3);
		// No activity was started for a result, which shows that the token from the first sign-in
		// was reused.
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		settleUntil(() -> Host.twitter.tweets.size() > 1);
		assertEquals(2, Host.twitter.tweets.size());
	}

	@Test
	public void facebookLikeInShopCreditsOnce() throws Exception {
		ActivityController<MainActivity> c = Host.launch();
		MainActivity a = c.get();
		// The like button sits in the shop, which add_coins opens.
		click(a, R.id.add_coins);
		click(a, R.id.facebook_like);
		assertEquals("https://www.facebook.com/examplegame",
				shadowOf(a).getNextStartedActivity().getDataString());
		// The page is liked in the local graph, as the user would do in the browser. On coming
		// back the app sees the like and credits 100 coins, taking the balance from 500 to 600.
		LocalGraph.likePage("275993292559717");
		comeBack(c);
		assertEquals("600", text(a, R.id.coins));
		assertGreyed(a, R.id.facebook_like, R.drawable.facebook_gray_out);

		// Raising the click flag again and returning shows that a second check pays nothing, so
		// the balance stays at 600.
		ShopController.facebookLikeClick = true;
		comeBack(c);
		assertEquals(600, MyProfile.getCoinsInt());
	}

	@Test
	public void twitterFollowInShopCreditsOnce() throws Exception {
		ActivityController<MainActivity> c = Host.launch();
		MainActivity a = c.get();
		TwitterApiStub.User player = Host.twitter.account;
		// Starts with no follows, so the first check finds nothing to reward.
		player.friends.clear();
		click(a, R.id.add_coins);
		click(a, R.id.twitter_follow);
		// The first tap on follow needs a sign-in. Right after it the balance is still 500,
		// because the player does not follow yet.
		signInToTwitter(c);
		assertEquals(500, MyProfile.getCoinsInt());

		click(a, R.id.twitter_follow);
		assertEquals("https://twitter.com/ExampleGame",
				shadowOf(a).getNextStartedActivity().getDataString());
		// The follow is made on the server. The credit comes from a background check after resume,
		// hence settleUntil.
		player.friends.add(Host.twitter.user("officespin"));
		comeBack(c);
		settleUntil(() -> MyProfile.getCoinsInt() > 500);
		assertEquals("600", text(a, R.id.coins));
		assertGreyed(a, R.id.twitter_follow, R.drawable.twitter_gray_out);

		ShopController.twitterClick = true;
		comeBack(c);
		assertEquals(600, MyProfile.getCoinsInt());
	}

	@Test
	public void leaderboardReconnectsOrOpensTheScoredBoard() throws Exception {
		MainActivity a = Host.launch().get();
		// With the client disconnected, the leaderboard button reconnects instead of opening the
		// board: no activity is started and the player is logged in again.
		a.getClientID().disconnect();
		click(a, R.id.imageButton5);
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertTrue(a.isLogged());

		// Coins credited with a score raise the player's score on the board.
		a.getUserProfile().addCoins(100, true);
		Host.settle(200);
		a.getUserProfile().addCoins(25, true);
		Host.settle(200);
		click(a, R.id.imageButton5);
		IntentForResult board = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(HomeScreenUI.REQUEST_LEADERBOARD, board.requestCode);
		// The board intent carries the id of the leaderboard that the scores went to, and loading
		// with that id reads back 125.
		String id = board.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID");
		assertEquals(125, Games.Leaderboards.loadCurrentPlayerLeaderboardScore(a.getClientID(), id, 2, 0)
				.await().getScore().getRawScore());
	}

	@Test
	public void cloudSaveOnLeavingAndMergeOnNextStart() throws Exception {
		ActivityController<MainActivity> c = Host.launch();
		MainActivity a = c.get();
		File file = new File(a.getFilesDir(), "games/snapshots/OfficeSpinMyProfile");
		// Pausing starts the save, and the file is written in the background, so the test waits
		// for it to appear before stopping the activity.
		c.pause();
		settleUntil(file::exists);
		c.stop().destroy();
		CloudDataModel saved = new Gson().fromJson(new String(Files.readAllBytes(file.toPath())),
				CloudDataModel.class);
		assertEquals(text(a, R.id.username), saved.profiles.get(0).name);
		// The two writes happen at different moments, so timestamps are stripped and everything
		// else must match exactly.
		assertEquals(a.getSavedPref().getProfile().replaceAll("\"timestamp\":\\d+", ""),
				new Gson().toJson(saved).replaceAll("\"timestamp\":\\d+", ""));

		// Another device saved newer coins and boosters: the next start takes them.
		saved.timestamp += 60000;
		saved.profiles.get(0).coins = 900;
		saved.profiles.get(0).shield = 3;
		Files.write(file.toPath(), new Gson().toJson(saved).getBytes());
		a = Host.launch().get();
		assertEquals("900", text(a, R.id.coins));
		assertEquals(3, MyProfile.getShield());
	}

	@Test
	public void dailyCollectCountsInGameHistory() throws Exception {
		MainActivity a = Host.launch().get();
		// Logs in first so that the history row carries a Facebook id to query by.
		click(a, R.id.login_button);
		click(a, R.id.daily_challange_btn);
		click(a, R.id.collect_btn);
		final List<ParseObject> rows = new ArrayList<ParseObject>();
		// findInBackground answers on a callback, and the settle that follows lets it run before
		// the rows are read.
		ParseQuery.getQuery("GameHistory").whereEqualTo("facebookId", MyProfile.getFacebookId())
				.findInBackground(new FindCallback<ParseObject>() {
					@Override
					public void done(List<ParseObject> found, ParseException e) {
						rows.addAll(found);
					}
				});
		Host.settle(100);
		// One collect yields one row, with the daily giveaway counted once.
		assertEquals(1, rows.size());
		assertEquals(1, rows.get(0).getInt("dailyGiveawayTaken"));
	}

	@Test
	public void inviteFriendsFromTheGameLogsInFirst() throws Exception {
		MainActivity a = Host.launch().get();
		// Builds the game activity directly with its type and its first city, without going
		// through the home screen.
		GameMainActivity g = Robolectric.buildActivity(GameMainActivity.class, new Intent(a,
				GameMainActivity.class).putExtra("type", 2).putExtra("city", CitiesManager.getCity(0)))
				.setup().get();
		// The invite logs in to Facebook first and then opens the request dialog. send() submits
		// the dialog as the user's tap would.
		g.inviteFriend(null);
		Host.settle(100);
		((WebDialog) ShadowDialog.getLatestDialog()).send();
		assertEquals(1, LocalGraph.getAppRequests().size());
	}
}
