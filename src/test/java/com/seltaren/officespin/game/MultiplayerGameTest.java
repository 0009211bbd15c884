/*
 * Drives the game screen through a stub Bluetooth LE host that starts a game, adds, drops or loses
 * players, sends their progress and attacks, and records what the phone writes. Each test joins
 * through JoinGameDialogTest's helpers and starts the game. It then advances the main looper with
 * Host.settle and checks the result list, the profile's coins and boosters, the receiver's
 * registrations and the route back home. The rows helper reads the result list straight from its
 * adapter, so every row is checked whether or not it is on screen.
 */
package com.seltaren.officespin.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seltaren.officespin.Host;
import com.seltaren.officespin.MainActivity;
import com.seltaren.officespin.R;
import com.seltaren.officespin.dialogs.JoinGameDialogTest;
import com.seltaren.officespin.engine.MyProfile;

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

/** Duels and battles over Bluetooth LE, from the host's start frame to the result. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerGameTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	@Before
	public void phoneWithBluetoothLe() {
		// Robolectric gives each test a fresh application, so the stub is installed again before
		// every test.
		BleGameHost.install(RuntimeEnvironment.getApplication());
	}

	/** Rows from i on of the result list: place, name, time, and "grey" for a greyed time. */
	private static String rows(GameMainActivity game, int i) {
		// The list must hold at least i + 1 rows, since getView(i) is asked for before the count
		// is checked.
		ListView list = (ListView) game.findViewById(R.id.listView1);
		ListAdapter rows = list.getAdapter();
		// A null convertView makes the adapter build a new row for each index, so earlier rows are
		// never reused.
		View row = rows.getView(i, null, list);
		TextView time = (TextView) row.findViewById(R.id.time);
		// The time is reported as greyed only when its colour equals the gray_out resource
		// exactly.
		boolean grey = time.getCurrentTextColor() == game.getResources().getColor(R.color.gray_out);
		// Recurses to the last row, so three rows come out as "1 A t; 2 B t; 3 C t grey", with no
		// separator after the last.
		return text(row, R.id.place) + " " + text(row, R.id.name) + " " + time.getText()
				+ (grey ? " grey" : "") + (i == rows.getCount() - 1 ? "" : "; " + rows(game, i + 1));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void aBattleEndsOnThePodiumWithTheRewardOfThePlace() throws Exception {
		BleGameHost host = new BleGameHost(ADDRESS, "OS-M-10-1-Bob");
		MainActivity main = JoinGameDialogTest.joined().get();
		host.addPlayer("Ann", "p2");
		// The added player must reach the phone before the game starts, or the battle would hold
		// only two.
		Host.settle(300);
		GameMainActivity game = JoinGameDialogTest.play(main, host, 10);
		assertEquals(GameMainActivity.GAME_MULTIPLAYER, game.getType());
		host.progress("host", 3, 2.5f);
		Host.settle(4000);
		// The two decimals of the last field match the phone's own 00:03.3 shown on the podium
		// later.
		assertTrue(host.written(5).get(0).matches("3\\|0\\|3\\.\\d\\d"));
		// No result list yet, because one player has still not finished.
		assertNull(game.findViewById(R.id.listView1));

		// Once the last player leaves, nobody is left to wait for, so the podium follows.
		host.leave("p2");
		// The coins fly from a second on, up to 20 of them 40 to 225 ms apart.
		Host.settle(6000);
		assertNotNull(game.findViewById(R.id.firstPlace));
		String me = MyProfile.getPlayerId();
		// Rows go by time: 2.5 s beats the phone's 3.3 s, and the player who left comes last with
		// a greyed time.
		assertEquals("1 Bob 00:02.5; 2 " + me + " 00:03.3; 3 Ann disqualified grey", rows(game, 0));
		// Second place in this battle earns 12 coins, added to the profile as well.
		assertEquals("+12", text(game.findViewById(R.id.container), R.id.coins));
		assertEquals(490 + 12, MyProfile.getCoinsInt());
	}

	@Test
	public void aDuelWaits29SecondsForTheOtherAtMost() throws Exception {
		BleGameHost host = new BleGameHost(ADDRESS, "OS-D-10-1-Ann");
		MainActivity main = JoinGameDialogTest.joined().get();
		GameMainActivity game = JoinGameDialogTest.play(main, host, 10);
		Host.settle(4000);
		assertEquals(1, host.written(5).size());
		// At 4 + 26 = 30 s there is still no list, and by 33 s there is one, so the duel's timeout
		// falls between the two checks.
		Host.settle(26000);
		assertNull(game.findViewById(R.id.listView1));
		Host.settle(3000);
		assertEquals("1st place!", text(game.getWindow().getDecorView(), R.id.user_position));
		assertEquals("1 " + MyProfile.getPlayerId() + " 00:03.3; 2 Ann disqualified grey", rows(game, 0));
		// Winning the duel by default earns 20 coins.
		assertEquals(490 + 20, MyProfile.getCoinsInt());
	}

	@Test
	public void aDuelResultLeftBeforeItsPodiumShowsClosesTheGame() throws Exception {
		BleGameHost host = new BleGameHost(ADDRESS, "OS-D-10-1-Ann");
		MainActivity main = JoinGameDialogTest.joined().get();
		GameMainActivity game = JoinGameDialogTest.play(main, host, 10);
		host.progress("host", 3, 2.5f);
		// Polls in 100 ms steps for at most 10 s, stopping as soon as the result list exists.
		for (int i = 0; i < 100 && game.findViewById(R.id.listView1) == null; i++) {
			Host.settle(100);
		}
		// Leaves through the result dialog's exit before the podium has appeared.
		game.findViewById(R.id.main_dialog_layout).findViewById(R.id.exit).performClick();
		Host.settle(2000);
		assertTrue(game.isFinishing());
	}

	@Test
	public void aGameCoveredBeforeItStartsListensOnceAndNotOnceDestroyed() throws Exception {
		BleGameHost host = new BleGameHost(ADDRESS, "OS-D-10-1-Ann");
		MainActivity main = JoinGameDialogTest.joined().get();
		// The game is started by the host here, so the test can build the activity itself and
		// control its lifecycle.
		host.startGame(10);
		Host.settle(300);
		ActivityController<GameMainActivity> game = Robolectric
				.buildActivity(GameMainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		// The receiver is read by reflection so its registrations can be counted by identity.
		Object receiver = ReflectionHelpers.getField(game.get(), "mGattReceiver");
		// A pause and resume must not leave a second registration behind.
		game.pause().resume();
		assertEquals(1, registrations(receiver));
		game.pause().stop().destroy();
		assertEquals(0, registrations(receiver));
	}

	private static long registrations(Object receiver) {
		// Counts by reference, so another receiver of the same class would not be counted.
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(registered -> registered.broadcastReceiver == receiver).count();
	}

	@Test
	public void theFreezeRayHitsTheOthersAndAShieldDeflectsTheirs() throws Exception {
		BleGameHost host = new BleGameHost(ADDRESS, "OS-D-10-1-Ann");
		MainActivity main = JoinGameDialogTest.joined().get();
		MyProfile.addFreezeRay();
		MyProfile.addShield();
		GameMainActivity game = JoinGameDialogTest.play(main, host, 10);
		game.findViewById(R.id.freeze_booster).performClick();
		// Firing writes the player's id and "0001" on channel 7 and uses up the only freeze ray.
		assertEquals(MyProfile.getPlayerId() + "|0001", host.written(7).get(0));
		assertEquals(0, MyProfile.getFreezeRay());

		game.findViewById(R.id.shield_booster).performClick();
		// The raised shield absorbs the first attack only, so the second one freezes the phone and
		// shows the ice.
		host.attack("host");
		Host.settle(200);
		assertFalse(game.isFrozen());
		host.attack("host");
		Host.settle(200);
		assertTrue(game.isFrozen());
		assertEquals(View.VISIBLE, game.findViewById(R.id.freezeIce).getVisibility());
	}

	@Test
	public void aLostLinkDuringAGameReturnsHomeWithTheMessage() throws Exception {
		BleGameHost host = new BleGameHost(ADDRESS, "OS-D-10-1-Ann");
		ActivityController<MainActivity> home = JoinGameDialogTest.joined();
		GameMainActivity game = JoinGameDialogTest.play(home.get(), host, 10);
		host.drop();
		Host.settle(200);
		// Losing the link sends the phone back home and finishes the game.
		Intent back = shadowOf(game).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(game.isFinishing());
		// Delivers the intent to the running home screen, which is where the disconnect message
		// shows.
		home.newIntent(back);
		assertEquals(home.get().getString(R.string.disconnected_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
