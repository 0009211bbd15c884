/*
 * Sets up the shared environment for every Robolectric test and for the launcher. It installs the
 * game server and the Twitter server once per JVM run and the billing host on every start, and it
 * fixes frame timing and media lengths. launch builds MainActivity through its real lifecycle and
 * drives the looper past the splash screen. settle is the clock that all tests advance. texts and
 * screenshot report what the window shows.
 */
package com.seltaren.officespin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.GameServerStub;
import stubs.PlayBillingHost;
import stubs.TwitterApiStub;

/**
 * The host's part, as a phone and its services would play it: the loopback stand-ins with the
 * settings pointed at them, the billing service, sound playback, and the app started through its
 * real lifecycle. Shared by the launcher and the tests.
 */
public final class Host {

	/**
	 * These fields are static, so every test in the run reaches the same instances. They stay null
	 * until the first start.
	 */
	public static GameServerStub server;
	public static TwitterApiStub twitter;

	private Host() {
	}

	/** Starts the stand-ins (once per run) and hands the billing stand-in to the app. */
	public static void start() throws Exception {
		if (server == null) {
			server = GameServerStub.install();
			twitter = TwitterApiStub.install();
		}
		// Runs on every start because Robolectric gives each test a new application object.
		PlayBillingHost.install(RuntimeEnvironment.getApplication());
		// Screen frames (and so animations) follow the looper's clock, as on a phone.
		ShadowChoreographer.setPaused(true);
		// Each sound plays for a minute of the looper's time: ShadowMediaPlayer restarts a looping
		// sound as short as the silent files without end.
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** Starts the app at its launcher activity, gives it focus and runs it past the splash. */
	public static ActivityController<MainActivity> launch() throws Exception {
		start();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
				.setup();
		// A short settle lets the setup work posted by the activity run before focus arrives.
		// After focus, 6 s of looper time carries the activity past the splash screen.
		settle(100);
		controller.windowFocusChanged(true);
		settle(6000);
		return controller;
	}

	/** Runs the main looper for the given time, letting background tasks finish on the way. */
	public static void settle(long millis) throws InterruptedException {
		// Advances in 100 ms slices, so settle(0) still runs one slice and settle(250) runs three,
		// at t = 0, 100 and 200. The 5 ms real sleep before each slice gives background threads
		// time to post their results.
		for (long t = 0; t <= millis; t += 100) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** The texts of the views on screen, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		// isShown leaves out hidden views and views under a hidden parent, and empty texts are
		// skipped.
		if (view.isShown() && view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) {
				out.append(text).append('\n');
			}
		}
		// Children are walked depth first in index order, even under a hidden parent, and their
		// own isShown check filters them.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				out.append(texts(group.getChildAt(i)));
			}
		}
		return out.toString();
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Uses the laid-out size of the decor view. A window that has not been measured has zero
		// width, and createBitmap throws on that.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
