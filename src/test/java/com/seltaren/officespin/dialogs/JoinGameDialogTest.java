/*
 * Drives the home screen's join dialog against BleGameHost objects that advertise themselves as
 * game hosts. It covers the scan list, choosing a host by affordability, linking, the lobby's
 * pings, and the host's start frame that launches GameMainActivity. The helpers build on one
 * another: openJoin opens the dialog, joined links to the only host, and play runs the game that
 * host starts. Each helper settles long enough for scanning or linking to finish. joined and play
 * are public so other tests can begin from a linked home screen or a running game, and the tests
 * check both the screen and the host's own record of what the app subscribed to and wrote.
 */
package com.seltaren.officespin.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltaren.officespin.Host;
import com.seltaren.officespin.MainActivity;
import com.seltaren.officespin.R;
import com.seltaren.officespin.engine.MyProfile;
import com.seltaren.officespin.game.GameMainActivity;
import com.seltaren.officespin.widget.popup.QuickAction;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.BleGameHost;

/** Joining a duel or battle hosted by another phone over Bluetooth LE. */
@RunWith(RobolectricTestRunner.class)
public class JoinGameDialogTest {

	/**
	 * Device address of the host most tests build; one test looks this same address up on the
	 * default adapter to reach the device the app links to.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";

	/**
	 * Runs before every test, so BleGameHost is installed on the application before any host is
	 * built or the home screen launches.
	 */
	@Before
	public void phoneWithBluetoothLe() {
		BleGameHost.install(RuntimeEnvironment.getApplication());
	}

	/** The home screen, its join dialog open on the hosts around. */
	static MainActivity openJoin(ActivityController<MainActivity> home) throws Exception {
		MainActivity main = home.get();
		// The 1000 ms settle after the click gives the first scan time to report hosts that
		// already exist.
		main.findViewById(R.id.join_game).performClick();
		Host.settle(1000);
		return main;
	}

	/** The home screen, linked to the host listed alone (selected by itself). */
	public static ActivityController<MainActivity> joined() throws Exception {
		ActivityController<MainActivity> home = Host.launch();
		// With exactly one host found the app selects it by itself, so the join button can be
		// clicked without tapping a row; 2500 ms leaves time for the link and its subscriptions.
		openJoin(home).findViewById(R.id.join_server).performClick();
		Host.settle(2500);
		return home;
	}

	/** The game the host starts, run as the home screen asks, past its countdown. */
	public static GameMainActivity play(MainActivity main, BleGameHost host, int wager) throws Exception {
		host.startGame(wager);
		Host.settle(300);
		// getNextStartedActivity pops the intent the home screen fired on the start frame;
		// building the game from it stands in for the system's launch, and the 5000 ms settle
		// outlasts the countdown.
		Intent game = shadowOf(main).getNextStartedActivity();
		GameMainActivity activity = Robolectric.buildActivity(GameMainActivity.class, game).setup().get();
		Host.settle(5000);
		return activity;
	}

	static int image(View view) {
		// Gives the resource id the ImageView's drawable was built from, so icons compare by
		// R.drawable id; it only works for drawables made from a resource.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private static String steps(MainActivity main) {
		// Looked up from the window's decor view rather than through the activity's findViewById.
		return text(main.getWindow().getDecorView(), R.id.steps);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void theJoinDialogListsEachHost() throws Exception {
		MainActivity main = openJoin(Host.launch());
		// Before any host exists, the scan reports none.
		assertEquals("No host found", steps(main));
		new BleGameHost(ADDRESS, "OS-D-10-2-Ann");
		Host.settle(700);
		ListView list = (ListView) main.findViewById(R.id.listView1);
		View join = main.findViewById(R.id.join_server);
		// One duel host gives one row with the duel icon, its player's name, and its city with the
		// bracketed number; it is affordable, so the join button shows on and takes clicks.
		assertEquals("1 host found", steps(main));
		View ann = list.getChildAt(0);
		assertEquals(R.drawable.join_dual, image(ann.findViewById(R.id.icon)));
		assertEquals("Ann", text(ann, R.id.username));
		assertEquals("in Paris(10)", text(ann, R.id.city));
		assertEquals(R.drawable.join_game1_on, image(join));
		assertTrue(join.isClickable());

		new BleGameHost("00:11:22:33:44:66", "OS-M-900-3-Bob");
		Host.settle(300);
		assertEquals("2 hosts found", steps(main));
		View bob = list.getChildAt(1);
		assertEquals(R.drawable.join_multiplayer, image(bob.findViewById(R.id.icon)));
		assertEquals("in Madrid(900)", text(bob, R.id.city));
		// Selecting the second row, whose bracketed number is 900, turns the join button to
		// not_affordable and makes it unclickable.
		list.performItemClick(bob, 1, 1);
		assertEquals(R.drawable.not_affordable, image(join));
		assertFalse(join.isClickable());

		// Refresh empties the list at once, so the count falls to none, and a 500 ms settle finds
		// both hosts again.
		main.findViewById(R.id.refresh_servers).performClick();
		assertEquals("No host found", steps(main));
		Host.settle(500);
		assertEquals(2, list.getCount());
	}

	@Test
	public void joiningAHostLinksAndItsStartFrameStartsTheGame() throws Exception {
		BleGameHost host = new BleGameHost(ADDRESS, "OS-D-10-2-Ann");
		MainActivity main = joined().get();
		// A live link shows the connected image on the join button and the connected tooltip, read
		// from the QuickAction in MainActivity's private quickAction field.
		assertEquals(R.drawable.connected, image(main.findViewById(R.id.join_server)));
		View tip = ((QuickAction) ReflectionHelpers.getField(main, "quickAction")).getRootView();
		assertTrue(tip.isAttachedToWindow());
		assertEquals(main.getString(R.string.tooltip_connected), text(tip, R.id.textView1));
		// Each number indexes BleGameHost's own characteristics; the assertion message names any
		// one left unsubscribed.
		for (int n : new int[] { 1, 2, 3, 8 }) {
			assertTrue("C" + n, host.subscribed(n));
		}
		// The first value the app wrote to characteristic 6 is the player's id.
		assertEquals(MyProfile.getPlayerId(), host.written(6).get(0));
		// Pings are writes to characteristic 4; counting them before and after a 2000 ms settle
		// shows exactly one more in that span.
		int pings = host.written(4).size();
		Host.settle(2000);
		assertEquals(pings + 1, host.written(4).size());

		GameMainActivity game = play(main, host, 10);
		assertEquals(GameMainActivity.GAME_DUAL, game.getType());
		assertEquals("2", game.getCity().getId());
		// The duel cost its wager of 10, taking 500 coins down to 490, and the game's city id
		// comes from the host's record.
		assertEquals(490, MyProfile.getCoinsInt());
	}

	@Test
	public void aHostSilentPastTheFirstAttemptIsAskedOnAFreshLink() throws Exception {
		new BleGameHost(ADDRESS, "OS-D-10-2-Ann");
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		// The interceptor swallows the connection, so the first GATT link never answers; 1000 ms
		// later the app has closed it and opened exactly one more.
		shadowOf(device).setGattConnectionInterceptor(gatt -> { });
		MainActivity main = openJoin(Host.launch());
		main.findViewById(R.id.join_server).performClick();
		Host.settle(1000);

		List<BluetoothGatt> links = shadowOf(device).getBluetoothGatts();
		assertEquals(2, links.size());
		assertTrue(shadowOf(links.get(0)).isClosed());
		assertFalse(shadowOf(links.get(1)).isClosed());
	}

	@Test
	public void aWagerAboveTheCoinsIsRefusedAndTheHostsScannedAgain() throws Exception {
		BleGameHost host = new BleGameHost(ADDRESS, "OS-D-10-2-Ann");
		MainActivity main = joined().get();
		// A wager of 600 exceeds the player's 500 coins, so no game is started and the
		// not-enough-coins alert shows.
		host.startGame(600);
		Host.settle(1000);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.not_enought_coins),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The refusal also drops the link and rescans, which lists the same host again.
		assertFalse(host.linked());
		assertEquals("1 host found", steps(main));
	}

	@Test
	public void threeFailedPingsInTheLobbyDropTheLinkAndRefreshTheList() throws Exception {
		BleGameHost host = new BleGameHost(ADDRESS, "OS-D-10-2-Ann");
		MainActivity main = joined().get();
		// From here on, every ping fails.
		host.failPings();
		// The link is still up after 4500 ms and gone by 6500 ms; dropping it also dismisses the
		// tooltip and restores the join button for the rescanned host.
		Host.settle(4500);
		assertTrue(host.linked());
		Host.settle(2000);
		assertFalse(host.linked());
		View tip = ((QuickAction) ReflectionHelpers.getField(main, "quickAction")).getRootView();
		assertFalse(tip.isAttachedToWindow());
		assertEquals("1 host found", steps(main));
		View join = main.findViewById(R.id.join_server);
		assertEquals(R.drawable.join_game1_on, image(join));
		assertTrue(join.isClickable());
	}
}
