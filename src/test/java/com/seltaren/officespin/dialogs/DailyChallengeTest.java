/*
 * Tests the daily challenge. It covers the home button's unlock, pulse and cool-down, the sponsor
 * chosen by country from the server, and the fallbacks when offline or when the server cannot be
 * reached. It also covers closing the dialog before the sponsor arrives and collecting the reward.
 * openDialog is the common start: it taps the button and waits until the loading view is hidden.
 * The country comes from the SIM or, without one, from the last GPS fix through a geocoder
 * shadowed to answer France. The server URL is read from a system property, so tests that point it
 * elsewhere restore it in finally.
 */
package com.seltaren.officespin.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltaren.officespin.Host;
import com.seltaren.officespin.MainActivity;
import com.seltaren.officespin.R;
import com.seltaren.officespin.engine.MyProfile;
import com.seltaren.officespin.model.SponsorModel;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DailyChallengeTest {

	/** The phone's geocoder, placing every fix in France. */
	@Implements(Geocoder.class)
	public static class GeocoderInFrance {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.FRANCE);
			address.setCountryCode("FR");
			return Collections.singletonList(address);
		}
	}

	static Object service(String name) {
		return RuntimeEnvironment.getApplication().getSystemService(name);
	}

	/** Starts the app, taps the daily challenge button and waits for the sponsor of the day. */
	public static MainActivity openDialog() throws Exception {
		MainActivity home = Host.launch().get();
		home.findViewById(R.id.daily_challange_btn).performClick();
		View loading = home.findViewById(R.id.loadingDialog);
		// Runs up to 500 rounds, each of 10 ms real time and 1 ms of looper time. That is at most
		// 5 s of real time but only half a second of looper time. The download thread gets real
		// time to answer while the dialog's own eight-second wait barely advances.
		for (int i = 0; i < 500 && loading.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1));
		}
		return home;
	}

	/** The sponsor the challenge game is started with. */
	static SponsorModel playedSponsor(MainActivity home) {
		home.findViewById(R.id.challange_btn).performClick();
		// The sponsor reaches the game activity as a serializable extra of the intent that
		// challange_btn starts.
		return (SponsorModel) shadowOf(home).getNextStartedActivity().getSerializableExtra("sponsor");
	}

	static boolean logoShown(MainActivity home) {
		// A downloaded logo is set as a BitmapDrawable, and the offline case shows that the
		// default image is not one.
		return ((ImageView) home.findViewById(R.id.roundImageView1)).getDrawable() instanceof BitmapDrawable;
	}

	@Test
	public void dailyButtonUnlocksPulsesAndOpensTheDialog() throws Exception {
		MainActivity home = Host.launch().get();
		View button = home.findViewById(R.id.daily_challange_btn);

		// A positive challenge time together with a clickable, selected and animated button means
		// the challenge is open and pulsing.
		assertTrue(MyProfile.getDailyChallengeTime() > 0);
		assertTrue(button.isClickable());
		assertTrue(button.isSelected());
		assertNotNull(button.getAnimation());
		button.performClick();
		assertTrue(home.findViewById(R.id.main_dialog_layout).isShown());
		assertTrue(Host.texts(home.findViewById(R.id.main_dialog_layout)).contains("Daily challenge"));
	}

	@Test
	public void theButtonComesBackOnlyOnceTheIntervalHasPassed() throws Exception {
		long day = 24 * 60 * 60 * 1000;
		MainActivity home = openDialog();
		home.findViewById(R.id.collect_btn).performClick();
		// The release build's interval: the debug build's second passes before the next check.
		ReflectionHelpers.setField(home, "difference_day", day);
		// With the one-day interval and a collect made just now, the periodic check over 10 s of
		// looper time keeps the button locked.
		Host.settle(10000);
		View button = home.findViewById(R.id.daily_challange_btn);

		assertFalse(button.isClickable());
		// Moving the last collect back by exactly one day lets the next check find the interval
		// passed.
		MyProfile.setDailyChallengeTime(System.currentTimeMillis() - day);
		Host.settle(10000);
		assertTrue(button.isClickable());
		assertTrue(button.isSelected());
	}

	@Test
	public void sponsorOfTheDayComesFromTheServerForTheSimCountry() throws Exception {
		// The SIM country de selects that country's sponsor from the server.
		shadowOf((TelephonyManager) service(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
		MainActivity home = openDialog();

		assertTrue(logoShown(home));
		assertEquals("Rhein Rollers", playedSponsor(home).companyName);
	}

	@Test
	@Config(shadows = GeocoderInFrance.class)
	public void withoutSimTheCountryComesFromTheLocation() throws Exception {
		LocationManager locations = (LocationManager) service(Context.LOCATION_SERVICE);
		Location paris = new Location(LocationManager.GPS_PROVIDER);
		paris.setLatitude(48.85);
		paris.setLongitude(2.35);
		paris.setTime(1);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// No SIM country is set here, so the app falls back to this GPS fix, which the shadowed
		// geocoder places in France.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);
		MainActivity home = openDialog();

		assertEquals("Seine Seats", playedSponsor(home).companyName);
	}

	@Test
	public void withoutConnectionTheDefaultSponsorIsUsed() throws Exception {
		MainActivity home = Host.launch().get();
		// Set after launch so the home screen starts normally. With no active network the tap
		// skips the download, and the loading view never shows.
		shadowOf((ConnectivityManager) service(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		home.findViewById(R.id.daily_challange_btn).performClick();

		assertFalse(home.findViewById(R.id.loadingDialog).isShown());
		assertFalse(logoShown(home));
		assertEquals("seltaren-mobile", playedSponsor(home).companyName);
	}

	@Test
	public void withTheServerDownTheDefaultSponsorIsUsed() throws Exception {
		// Binding to port 0 and closing at once yields a free port that nothing listens on, so
		// connections are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		String server = System.getProperty("officespin.server.url");
		System.setProperty("officespin.server.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		try {
			MainActivity home = openDialog();

			assertEquals("seltaren-mobile", playedSponsor(home).companyName);
		} finally {
			// Restored in finally so that later tests in the same JVM reach the working server.
			System.setProperty("officespin.server.url", server);
		}
	}

	@Test
	public void closedBeforeTheSponsorArrivesItsWaitAndDownloadEndQuietly() throws Exception {
		// Host.start runs before the property is read, so the value saved and restored is the one
		// set up for the run.
		Host.start();
		String server = System.getProperty("officespin.server.url");
		// The socket is open but never accepts, so the connection gets no reply and the download
		// is still pending when the dialog closes.
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("officespin.server.url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
			MainActivity home = Host.launch().get();
			home.findViewById(R.id.daily_challange_btn).performClick();
			// exit closes the dialog while the sponsor request is still waiting.
			home.findViewById(R.id.exit).performClick();
			// Past the eight seconds the dialog waits for its sponsor, then the download fails.
			Host.settle(DailyChallenge.MAX_WAITING_TIME + 1000);
			// Closing the socket ends the pending connection, so the download fails after the
			// dialog is gone. The assertion then checks that this failure does not bring the
			// dialog back.
			silent.close();
			// The real sleep lets the download thread see the failure before the last settle runs
			// what it posted.
			Thread.sleep(300);
			Host.settle(500);

			assertFalse(home.findViewById(R.id.main_dialog_layout).isShown());
		} finally {
			System.setProperty("officespin.server.url", server);
		}
	}

	@Test
	public void collectFliesCoinsTurnsTheButtonOffAndCloses() throws Exception {
		MainActivity home = openDialog();
		View collect = home.findViewById(R.id.collect_btn);
		// The coin animation adds views to the parent of the collect icon, so its child count
		// grows.
		ViewGroup flight = (ViewGroup) home.findViewById(R.id.daily_challenge_collect_icon).getParent();
		int views = flight.getChildCount();
		long now = System.currentTimeMillis();
		collect.performClick();
		Host.settle(300);

		// Collect adds 25 coins, so the starting 500 becomes 525.
		assertEquals("525", ((TextView) home.findViewById(R.id.coins)).getText().toString());
		assertTrue(flight.getChildCount() > views);
		assertFalse(collect.isClickable());
		View button = home.findViewById(R.id.daily_challange_btn);
		assertFalse(button.isClickable());
		assertFalse(button.isSelected());
		assertNull(button.getAnimation());
		// The stored challenge time becomes the moment of the collect, which starts the cool-down.
		assertTrue(MyProfile.getDailyChallengeTime() >= now);
		assertTrue(home.findViewById(R.id.main_dialog_layout).isShown());
		// The dialog stays open for the coin animation and closes within 4 s of looper time.
		Host.settle(4000);
		assertFalse(home.findViewById(R.id.main_dialog_layout).isShown());
	}
}
