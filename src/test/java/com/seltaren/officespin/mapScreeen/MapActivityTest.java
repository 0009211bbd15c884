/*
 * Exercises the map screen from the home screen's map button under Robolectric. A Timer builds a
 * layer inside MyZoomView holding a background image, a star and a city view per city, and a
 * WebView per decoration. Touch events sent straight to the zoom view pan it, pinch it and tap
 * cities to open their card. Friends and app requests come from LocalGraph, and best times are
 * Parse Highscore objects that helpers seed and read back. The fields home, mapController and map
 * are shared state, so a test calls launch, then openMap, then pagesFinish before it taps. frames
 * draws the window on a clock, because view animations only advance when a frame is drawn.
 */
package com.seltaren.officespin.mapScreeen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.LocalGraph;
import com.facebook.widget.WebDialog;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.seltaren.officespin.Host;
import com.seltaren.officespin.MainActivity;
import com.seltaren.officespin.R;
import com.seltaren.officespin.engine.FacebookLoginActivity;
import com.seltaren.officespin.engine.MyProfile;
import com.seltaren.officespin.engine.SavePref;
import com.seltaren.officespin.game.GameMainActivity;
import com.seltaren.officespin.model.CityModel;
import com.seltaren.officespin.model.MapDecorationsModel;
import com.seltaren.officespin.utils.Constants;
import com.seltaren.officespin.utils.TimeUtilities;
import com.seltaren.officespin.utils.Utils;
import com.seltaren.officespin.widget.MyZoomView;
import com.seltaren.officespin.widget.gif.GifWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	/**
	 * Set by launch; the map's login and pictures helpers use its preferences, cache and login
	 * button.
	 */
	private MainActivity home;
	/**
	 * Replaced on every openMap, so after backHome the old map must not be used.
	 */
	private ActivityController<MapActivity> mapController;
	private MapActivity map;

	@Test
	public void mapButtonOpensTheMapCentredOnThePlayersCity() throws Exception {
		// The SIM country picks the player's city; with "fr" the map is centred on Paris.
		launch("fr");
		openMap();

		CityModel[] cities = CitiesManager.getCities();
		MapDecorationsModel[] decorations = MapDecorations.getMapDecorations();
		ViewGroup layer = layer();
		// Layer children are the background, then a star and a city per city, then the
		// decorations; 5 cities and 3 decorations would give 1 + 10 + 3 = 14.
		assertEquals(1 + 2 * cities.length + decorations.length, layer.getChildCount());
		assertNotNull(((ImageView) layer.getChildAt(0)).getDrawable());
		for (int i = 0; i < cities.length; i++) {
			// The star of city i sits at 1 + 2i and its city view right after it, at 2 + 2i.
			View star = layer.getChildAt(1 + 2 * i);
			View city = layer.getChildAt(2 + 2 * i);
			assertEquals(cities[i].name, ((TextView) city.findViewById(R.id.cityName)).getText().toString());
			// A city counts as unlocked when it is in the default package or the profile has
			// unlocked id i + 1.
			boolean unlocked = cities[i].inDefaultPackage || MyProfile.isCityUnlocked(i + 1);
			assertEquals(cities[i].name, unlocked, city.isSelected());
			assertEquals(unlocked, star.isSelected());
		}
		for (int i = 0; i < decorations.length; i++) {
			WebView page = (WebView) layer.getChildAt(1 + 2 * cities.length + i);
			assertEquals("file:///android_asset/" + decorations[i].html,
					shadowOf(page).getLastLoadedUrl());
		}
		MediaPlayer music = ReflectionHelpers.getField(map, "music");
		assertTrue(music.isPlaying());
		// The loading screen stays until every decoration page reports that it has finished.
		assertNotNull(map.findViewById(R.id.loading_screen));
		pagesFinish();
		assertNull(map.findViewById(R.id.loading_screen));

		// The screen's centre is the player's city: a tap there opens Paris.
		tap(Constants.getScreenWidth() / 2f, Constants.getScreenHeight() / 2f);
		assertEquals("Paris", title());
	}

	@Test
	public void panAndPinchStayInsideTheMapAndATapOpensACity() throws Exception {
		// An empty country means the SIM gives no country at all.
		launch("");
		openMap();
		pagesFinish();
		float width = Constants.getScreenWidth();
		float height = Constants.getScreenHeight();

		// Dragging past the top-left edge clamps both offsets to 0 and shows only the left and top
		// banners.
		drag(5000, 5000);
		assertEquals(0f, offset("X"), 0);
		assertEquals(0f, offset("Y"), 0);
		assertBanners(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE);
		drag(-10000, -10000);
		float zoom = zoomView().getZoom();
		// At the far edge the offset is the screen size minus the scaled map size, a negative
		// number.
		assertEquals(width - MapActivity.MAP_WIDTH * zoom, offset("X"), 0.01);
		assertEquals(height - MapActivity.MAP_HEIGTH * zoom, offset("Y"), 0.01);
		assertEquals(View.VISIBLE, map.findViewById(R.id.coming_soom_right).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.coming_soom_bottom).getVisibility());
		// Moving 100 px back from the bottom-right edge leaves every edge, so all four banners
		// hide.
		drag(100, 100);
		assertBanners(View.GONE, View.GONE, View.GONE, View.GONE);

		// The smallest zoom fits the map's height to the screen's height.
		float min = height / MapActivity.MAP_HEIGTH;
		pinch(100, 2000);
		// Pinching out stops at MAX_ZOOM times the smallest zoom, and pinching in stops at the
		// smallest zoom itself.
		assertEquals(min * MapActivity.MAX_ZOOM, zoomView().getZoom(), 0.001);
		pinch(2000, 100);
		assertEquals(min, zoomView().getZoom(), 0.001);
		assertTrue(offset("X") <= 0 && offset("X") >= width - MapActivity.MAP_WIDTH * min);
		// At the smallest zoom the map is exactly as tall as the screen, so no vertical offset
		// remains.
		assertEquals(0f, offset("Y"), 0);

		tapCity(0);
		assertEquals("London", title());
		// Without a Facebook login the card's loading part closes.
		frames(1000);
		assertEquals(View.GONE, map.findViewById(R.id.loading_text).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.progressBar1).getVisibility());
	}

	@Test
	public void mapTutorialStepsThroughOnTheFirstVisitOnly() throws Exception {
		launch("es");
		openMap();
		pagesFinish();
		View tutorial = map.findViewById(R.id.tutorial);
		// Madrid is city index 2, so its city view is child 2 + 2 * 2 = 6.
		View madrid = layer().getChildAt(2 + 2 * 2);
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.step_one).getVisibility());
		// Madrid stays hidden in step one and appears in step two.
		assertEquals(View.INVISIBLE, madrid.getVisibility());

		tutorial.performClick();
		// The steps change through animations, which only advance while frames are drawn.
		frames(700);
		assertEquals(View.GONE, tutorial.findViewById(R.id.step_one).getVisibility());
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.step_two).getVisibility());
		assertEquals(View.VISIBLE, madrid.getVisibility());
		tutorial.performClick();
		frames(500);
		assertEquals(View.GONE, tutorial.getVisibility());

		map.findViewById(R.id.cancel).performClick();
		backHome();
		openMap();
		pagesFinish();
		// The tutorial has been marked as seen, so a new map screen shows it no more.
		assertEquals(View.GONE, map.findViewById(R.id.tutorial).getVisibility());
	}

	@Test
	public void backOrCancelReturnsHomeAndTheMapOpensAgainAsItWas() throws Exception {
		launch("");
		openMap();
		pagesFinish();
		List<String> places = places();
		tapCity(1);
		// The first back only closes the open card; the second one leaves the map.
		map.onBackPressed();
		frames(500);
		assertEquals(View.GONE, map.findViewById(R.id.main_dialog_layout).getVisibility());
		assertNull(shadowOf(map).getNextStartedActivity());
		map.onBackPressed();
		backHome();

		openMap();
		// The stars and cities stand at the same margins when the map is opened again.
		assertEquals(places, places());
		map.findViewById(R.id.cancel).performClick();
		backHome();
	}

	@Test
	public void inviteFriendsSendsAnAppRequest() throws Exception {
		launch("fr");
		LocalGraph.addFriend("2001", "Ann", "Smith");
		LocalGraph.addFriend("2002", "Bob", "Jones");
		openMap();
		pagesFinish();
		tapCity(1);

		// Not logged in: the login screen, then the map again with the request dialog.
		clickText(map.getString(R.string.label_invite));
		Intent login = shadowOf(map).getNextStartedActivity();
		assertEquals(FacebookLoginActivity.class.getName(), login.getComponent().getClassName());
		FacebookLoginActivity loginScreen = Robolectric.buildActivity(FacebookLoginActivity.class, login)
				.setup().get();
		Host.settle(200);
		Intent back = shadowOf(loginScreen).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), back.getComponent().getClassName());
		// MapActivity is single-task, so the running map gets the intent.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, map.getPackageManager()
				.getActivityInfo(new ComponentName(map, MapActivity.class), 0).launchMode);
		mapController.newIntent(back);
		((WebDialog) ShadowDialog.getLatestDialog()).send();
		Host.settle(200);
		assertEquals(1, LocalGraph.getAppRequests().size());
		// The "to" field holds the ids as a JSON array in the order the friends were added.
		assertEquals("[\"2001\",\"2002\"]", LocalGraph.getAppRequests().get(0).get("to").toString());
		AlertDialog sent = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Invitation sent", shadowOf(sent).getTitle());
		sent.dismiss();

		// Logged in: the dialog at once; a cancelled request shows no message.
		tapCity(1);
		clickText(map.getString(R.string.label_invite));
		WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
		dialog.cancel();
		Host.settle(200);
		assertEquals(1, LocalGraph.getAppRequests().size());
		// The latest dialog is still the cancelled one, so no message dialog was opened.
		assertTrue(ShadowDialog.getLatestDialog() == dialog);
	}

	@Test
	public void cityCardShowsTheBestTimesOfThePlayerAndFriends() throws Exception {
		launch("fr");
		logIn();
		String me = MyProfile.getFacebookId();
		// Paris's times are stored under location "2". The id with 1.0 s is no friend and is left
		// out, and the time under location "1" belongs to another city.
		highscores("2", "2001", 12.5, "2002", 20.0, me, 15.0, "2009", 1.0);
		highscores("1", "2003", 1.0);
		pictures("2001", "2002", me);
		openMap();
		pagesFinish();
		tapCity(1);

		CityModel paris = CitiesManager.getCities()[1];
		assertEquals(paris.description, text(map.getWindow().getDecorView(), R.id.description));
		assertEquals("4", text(map.getWindow().getDecorView(), R.id.steps));
		assertNotNull(((ImageView) map.findViewById(R.id.cityImg)).getDrawable());
		ViewGroup rows = (ViewGroup) map.findViewById(R.id.invite_layout);
		// Rows are ordered by time, fastest first, and the player's own row sits among the
		// friends'.
		assertRows(rows, "Ann 00:12.5", "Local 00:15.0", "Bob 00:20.0");
		frames(1000);
		assertEquals(View.GONE, map.findViewById(R.id.loading_text).getVisibility());
	}

	@Test
	public void aCityCardClosedBeforeItsAnswersArriveLeavesTheMapWorking() throws Exception {
		launch("fr");
		logIn();
		highscores("2", "2001", 12.5);
		pictures("2001");
		openMap();
		pagesFinish();
		// Closed before the friends list comes, then between it and the best times.
		for (int step = 0; step < 2; step++) {
			touchCity(1);
			View exit = map.findViewById(R.id.main_dialog_layout).findViewById(R.id.exit);
			if (step == 0) {
				exit.performClick();
			} else {
				new Handler(Looper.getMainLooper()).post(exit::performClick);
			}
			frames(600);
		}

		tapCity(1);
		// A later card still fills in, so answers to the cards that were closed did not break it.
		assertRows((ViewGroup) map.findViewById(R.id.invite_layout), "Ann 00:12.5");
	}

	@Test
	public void practiceGameShowsTheResultSavesAFasterTimeAndUnlocksTheCity() throws Exception {
		launch("");
		logIn();
		String me = MyProfile.getFacebookId();
		// The player's 15.0 s is slower than the game will be, so the new time replaces it; city
		// index 3 is stored under location "4".
		highscores("4", "2001", 3.0, me, 15.0, "2002", 20.0);
		pictures("2001", "2002", me);
		GameMainActivity game = playPractice(3);

		View result = ((ViewGroup) game.findViewById(R.id.container)).getChildAt(0);
		long time = game.getTimeController().getFinalTime();
		assertTrue(time > 0);
		assertEquals(TimeUtilities.milliSecondsToString(time), text(result, R.id.time));
		assertEquals(String.valueOf(game.getCalories()), text(result, R.id.calories));
		assertEquals(game.getString(R.string.practice_result_second), text(result, R.id.message));
		List<ParseObject> mine = scores("4", me);
		assertEquals(1, mine.size());
		// The game measures milliseconds and Parse stores seconds: 3300 ms is saved as 3.3.
		assertEquals(time / 1000.0, mine.get(0).getDouble("highscore"), 0.0001);
		assertRows((ViewGroup) result.findViewById(R.id.invite_layout), "Ann 00:03.0",
				"Local " + TimeUtilities.getMinSecMilisec(time, 1), "Bob 00:20.0");
		assertTrue(MyProfile.isCityUnlocked(4));
	}

	@Test
	public void aSlowerPracticeKeepsTheBestTimeAndIsNotPlaced() throws Exception {
		launch("");
		logIn();
		String me = MyProfile.getFacebookId();
		// Three friends are faster than the stored 2.0 s, so a slower game leaves the player out
		// of the top three.
		highscores("4", "2001", 1.0, "2002", 1.5, "2003", 1.8, me, 2.0);
		GameMainActivity game = playPractice(3);

		View result = ((ViewGroup) game.findViewById(R.id.container)).getChildAt(0);
		assertEquals(game.getString(R.string.practice_result_looser), text(result, R.id.message));
		// The slower game does not overwrite the stored best time.
		assertEquals(2.0, scores("4", me).get(0).getDouble("highscore"), 0);
	}

	@Test
	public void mapRebuildsAfterANewCityOrAnotherPlayer() throws Exception {
		launch("");
		openMap();
		pagesFinish();
		// A plain restart with nothing changed keeps the built map, so no loading screen shows.
		mapController.pause().stop().restart().start().resume();
		assertNull(map.findViewById(R.id.loading_screen));
		assertFalse(layer().getChildAt(2 + 2 * 3).isSelected());

		// Rome is unlocked while the map is covered, as a practice game there does.
		mapController.pause().stop();
		MyProfile.unlockCity(4);
		mapController.restart().start().resume();
		// Unlocking a city while the map is covered makes the next resume rebuild it behind the
		// loading screen.
		assertNotNull(map.findViewById(R.id.loading_screen));
		waitForMap();
		assertTrue(layer().getChildAt(2 + 2 * 3).isSelected());
		pagesFinish();
		assertNull(map.findViewById(R.id.loading_screen));

		// Another player signs in: his map has Rome locked.
		mapController.pause().stop();
		// Logging in another player also makes the next resume rebuild the map, with that player's
		// own unlocks.
		MyProfile.login(new JSONObject("{\"id\":\"3001\",\"first_name\":\"Cy\"}"),
				new SavePref(map.getSharedPreferences("myPref", 0)));
		mapController.restart().start().resume();
		waitForMap();
		assertFalse(layer().getChildAt(2 + 2 * 3).isSelected());
	}

	// --- the user's and the host's part ---

	/** Facebook's login button on the home screen, for an account with three friends. */
	private void logIn() throws Exception {
		LocalGraph.addFriend("2001", "Ann", "Smith");
		LocalGraph.addFriend("2002", "Bob", "Jones");
		LocalGraph.addFriend("2003", "Cy", "Brown");
		home.findViewById(R.id.login_button).performClick();
		Host.settle(500);
		// The login must finish within the 500 ms of looper time, or the later helpers see no
		// logged-in player.
		assertTrue(MyProfile.isLogged());
	}

	/** Best times on Parse for a city: Facebook id, seconds, ... */
	private static void highscores(String city, Object... idsAndSeconds) {
		// Arguments come in id and seconds pairs; an odd count throws at idsAndSeconds[i + 1].
		for (int i = 0; i < idsAndSeconds.length; i += 2) {
			ParseObject score = new ParseObject("Highscore");
			score.put("facebookId", idsAndSeconds[i]);
			score.put("location", city);
			score.put("highscore", idsAndSeconds[i + 1]);
			// The saves are only queued here, so a test settles the looper before it reads them.
			score.saveInBackground();
		}
	}

	private static List<ParseObject> scores(String city, String facebookId) throws Exception {
		final List<ParseObject> found = new ArrayList<ParseObject>();
		// The callback fills the list when the query finishes.
		ParseQuery.getQuery("Highscore").whereEqualTo("location", city)
				.whereEqualTo("facebookId", facebookId).findInBackground(new FindCallback<ParseObject>() {
					@Override
					public void done(List<ParseObject> objects, ParseException e) {
						found.addAll(objects);
					}
				});
		// If the query has not finished within these 100 ms, an empty list is returned.
		Host.settle(100);
		return found;
	}

	/** The players' pictures graph.facebook.com serves, as AQuery's file cache keeps them. */
	private void pictures(String... ids) throws Exception {
		for (String id : ids) {
			String url = Utils.getFacebookProfileUrl(id);
			// The file is named by the URL's hash in hex and its length, so the image loader finds
			// it cached and does not fetch it.
			File file = new File(new File(home.getCacheDir(), "aquery"),
					Integer.toHexString(url.hashCode()) + "_" + url.length());
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				// An 8 by 8 PNG is enough to give the row's ImageView a drawable.
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	/** Each row of a top three: its name and time, and its picture once loaded. */
	private static void assertRows(ViewGroup rows, String... expected) throws Exception {
		// Waits up to 40 rounds for the last expected row's picture, which is taken to mean all
		// the rows above it are filled too.
		for (int i = 0; i < 40 && ((ImageView) ((ViewGroup) rows.getChildAt(expected.length - 1))
				.getChildAt(0)).getDrawable() == null; i++) {
			Thread.sleep(50);
			Host.settle(100);
		}
		for (int i = 0; i < expected.length; i++) {
			View row = rows.getChildAt(i);
			assertTrue(row.isShown());
			assertEquals(expected[i], text(row, R.id.name) + " " + text(row, R.id.time));
			assertNotNull(((ImageView) ((ViewGroup) row).getChildAt(0)).getDrawable());
		}
	}

	/** From the map, the city's card and its start button, then the game until its result shows. */
	private GameMainActivity playPractice(int index) throws Exception {
		// Closing the game tutorial first lets the game run straight through to its result.
		new SavePref(home.getSharedPreferences("myPref", 0)).closeGameTutorial();
		openMap();
		pagesFinish();
		tapCity(index);
		map.findViewById(R.id.startGame).performClick();
		Intent intent = shadowOf(map).getNextStartedActivity();
		CityModel city = CitiesManager.getCities()[index];
		assertEquals(2, intent.getIntExtra("type", 0));
		assertEquals(city.id, ((CityModel) intent.getSerializableExtra("city")).id);
		// The map is stopped, as it would be once the game covers it.
		mapController.pause().stop();
		GameMainActivity game = Robolectric.buildActivity(GameMainActivity.class, intent).setup().get();
		assertEquals(city.moves.length, game.getMoves().length);
		// The countdown, then this debug build's own player completes a move every 1.1 s.
		for (int i = 0; i < 300 && game.findViewById(R.id.calories) == null; i++) {
			Host.settle(100);
		}
		Host.settle(500);
		return game;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Starts the app with the SIM of the given country (lower case ISO code, or none). */
	private void launch(String country) throws Exception {
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Set before the home screen launches, so the app reads the country as it starts.
		shadowOf(phone).setSimCountryIso(country);
		home = Host.launch().get();
	}

	/** Taps the home screen's map button and runs the map screen until it is built. */
	private void openMap() throws Exception {
		home.findViewById(R.id.map).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// setup runs create, start and resume, which starts the map's build Timer.
		mapController = Robolectric.buildActivity(MapActivity.class, intent).setup();
		map = mapController.get();
		waitForMap();
	}

	/** The map is built 500 ms (real time, a Timer) after the screen shows, then on the UI thread. */
	private void waitForMap() throws Exception {
		// Remembers the old layer's last child, so a rebuild is only detected when a new last view
		// appears.
		View before = layer() == null ? null : layer().getChildAt(layer().getChildCount() - 1);
		for (int i = 0; i < 500; i++) {
			Thread.sleep(20);
			Host.settle(100);
			ViewGroup layer = layer();
			View last = layer == null ? null : layer.getChildAt(layer.getChildCount() - 1);
			// A GifWebView as the last child means the decorations, which are added last, are in
			// place.
			if (last instanceof GifWebView && last != before) {
				return;
			}
		}
		throw new AssertionError("the map was not built");
	}

	/** The host's WebView finishes loading the decorations' pages (Robolectric's loads none). */
	private void pagesFinish() throws Exception {
		ViewGroup layer = layer();
		for (int i = 0; i < layer.getChildCount(); i++) {
			if (layer.getChildAt(i) instanceof WebView) {
				WebView page = (WebView) layer.getChildAt(i);
				WebViewClient client = shadowOf(page).getWebViewClient();
				if (client != null) {
					// Each page with a client is told it has finished, with the URL it was given
					// to load.
					client.onPageFinished(page, shadowOf(page).getLastLoadedUrl());
				}
			}
		}
		Host.settle(200);
	}

	/** Back or cancel asked for the home screen on top; the host then ends the map. */
	private void backHome() {
		Intent intent = shadowOf(map).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// The flags must be exactly CLEAR_TOP, with no other bits set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
		mapController.pause().stop().destroy();
	}

	/**
	 * Runs the looper and draws a frame of the screen every 200 ms, stamped with the clock as the
	 * phone's frames are, so view animations run (Robolectric's window draws none).
	 */
	private void frames(int millis) throws Exception {
		View root = map.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Draws at t = 0, 200, … up to millis, so frames(1000) draws six frames.
		for (int t = 0; t <= millis; t += 200) {
			Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
			// Each frame gets the current uptime as its drawing time, which the view animations
			// read.
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
			root.draw(new Canvas(bitmap));
			Host.settle(100);
		}
	}

	private ViewGroup layer() {
		MyZoomView zoom = zoomView();
		// Returns null before the map's first build, when the zoom view has no child yet.
		return zoom.getChildCount() == 0 ? null : (ViewGroup) zoom.getChildAt(0);
	}

	private MyZoomView zoomView() {
		return (MyZoomView) map.findViewById(R.id.myZoomView1);
	}

	private float offset(String axis) {
		// Reads the zoom view's smoothZoomX or smoothZoomY field, the current offset in screen
		// pixels.
		return (Float) ReflectionHelpers.getField(zoomView(), "smoothZoom" + axis);
	}

	/** Where each star and city stands on the map. */
	private List<String> places() {
		List<String> places = new ArrayList<String>();
		// Starts at 1 to skip the background, so the list covers only the stars, cities and
		// decorations.
		for (int i = 1; i < layer().getChildCount(); i++) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layer().getChildAt(i)
					.getLayoutParams();
			places.add(params.leftMargin + "," + params.topMargin);
		}
		return places;
	}

	private String title() {
		return ((TextView) map.findViewById(R.id.title)).getText().toString();
	}

	private void assertBanners(int left, int right, int top, int bottom) {
		assertEquals(left, map.findViewById(R.id.coming_soom_left).getVisibility());
		assertEquals(right, map.findViewById(R.id.coming_soom_right).getVisibility());
		assertEquals(top, map.findViewById(R.id.coming_soom_top).getVisibility());
		assertEquals(bottom, map.findViewById(R.id.coming_soom_bottom).getVisibility());
	}

	/** One finger taps the screen where the city (by its index in cities.json) is drawn. */
	private void tapCity(int index) throws Exception {
		touchCity(index);
		Host.settle(300);
	}

	/** The tap of tapCity, before the looper runs what it started. */
	private void touchCity(int index) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layer()
				.getChildAt(2 + 2 * index).getLayoutParams();
		float zoom = zoomView().getZoom();
		// The tap lands 25 by 22 map units inside the city view, scaled by the zoom and shifted by
		// the offset: with zoom 0.5, offset -100 and leftMargin 400, x = -100 + 425 × 0.5 = 112.5.
		float x = offset("X") + (params.leftMargin + 25) * zoom;
		float y = offset("Y") + (params.topMargin + 22) * zoom;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void tap(float x, float y) throws Exception {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		Host.settle(300);
	}

	private void drag(float dx, float dy) {
		// One move covers the whole distance, so the clamping is checked on a single large jump.
		touch(MotionEvent.ACTION_DOWN, 150, 150);
		touch(MotionEvent.ACTION_MOVE, 150 + dx, 150 + dy);
		touch(MotionEvent.ACTION_UP, 150 + dx, 150 + dy);
	}

	/** Two fingers, from the given distance apart to the other, around the screen's centre. */
	private void pinch(float from, float to) throws Exception {
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		// The second finger has pointer index 1, so its index is shifted into the action's pointer
		// bits.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				100, 200, 100 + from, 200);
		touch(MotionEvent.ACTION_MOVE, 100, 200, 100 + to, 200);
		// The looper runs while both fingers are still down, before they lift.
		Host.settle(400);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				100, 200, 100 + to, 200);
		touch(MotionEvent.ACTION_UP, 100, 200);
	}

	private void touch(int action, float... xy) {
		// Coordinates come in x, y pairs, one pointer for each pair, with ids 0 up to count - 1.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Every event gets the same down and event time, with no meta state, buttons, device,
		// edges, source or flags, and a precision of 1.
		zoomView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords,
				0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Clicks the view on the map screen that shows the text. */
	private void clickText(String text) throws Exception {
		findText(map.getWindow().getDecorView(), text).performClick();
		Host.settle(200);
	}

	private static View findText(View view, String text) {
		// Searches depth first in child order and returns the first view whose text matches
		// exactly, or null if none does.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
