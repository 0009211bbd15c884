/*
 * Exercises the shop dialog, opened from the home screen and from a game's result. It covers the
 * coin and booster panels, boosters at 200 coins each, and coin packs bought through
 * PlayBillingHost, whose UnpaidBillingService decides whether a purchase is paid. Each shop test
 * starts from shop(), which marks both tutorials as seen before launch so neither covers the shop.
 * The tests check the on-screen counters as well as MyProfile's coin count. The last test reaches
 * a result screen by feeding GameMainActivity the host's ranking frames directly, then opens the
 * shop from that screen.
 */
package com.seltaren.officespin.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltaren.officespin.BLE.BLEConnectionManager;
import com.seltaren.officespin.BuildConfig;
import com.seltaren.officespin.Host;
import com.seltaren.officespin.MainActivity;
import com.seltaren.officespin.R;
import com.seltaren.officespin.engine.InAppBillingClass;
import com.seltaren.officespin.engine.MyProfile;
import com.seltaren.officespin.engine.SavePref;
import com.seltaren.officespin.game.GameMainActivity;
import com.seltaren.officespin.mapScreeen.CitiesManager;
import com.seltaren.officespin.model.CityModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.android.vending.billing.UnpaidBillingService;

import java.util.Arrays;

import stubs.PlayBillingHost;

@RunWith(RobolectricTestRunner.class)
public class ShopControllerTest {

	/** The debug build (BuildConfig.DEBUG) buys the test product, worth 1000 coins, for any pack. */
	private static final int PACK_500_CREDIT = BuildConfig.DEBUG ? 1000 : 500;

	/** The home screen of a player past the main and game tutorials, with the shop open. */
	private static MainActivity shop() throws Exception {
		// commit() writes at once, so both flags are in place before MainActivity reads them at
		// launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("myPref", 0).edit()
				.putBoolean(SavePref.KEY_MAIN_SCREEN_TUTORIAL, true)
				.putBoolean(SavePref.KEY_GAME_TUTORIAL, true).commit();
		MainActivity a = Host.launch().get();
		a.findViewById(R.id.add_coins).performClick();
		Host.settle(500);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a booster, then Yes on its confirmation; returns the question asked. */
	private static String buyBooster(Activity a, int id) {
		a.findViewById(id).performClick();
		// The latest dialog is the confirmation this tap just opened; its question is read before
		// Yes dismisses it.
		Dialog confirm = ShadowDialog.getLatestDialog();
		String question = ((TextView) confirm.findViewById(R.id.message)).getText().toString();
		confirm.findViewById(R.id.yes_btn).performClick();
		return question;
	}

	/** Taps a coin pack and answers its buy screen, paid or not. */
	private static void buyPack(Activity a, int id, boolean paid) throws Exception {
		if (paid) {
			// The approval only covers the next purchase, so it has to be armed before the tap
			// that starts one.
			PlayBillingHost.service().approveNextPurchase();
		}
		a.findViewById(id).performClick();
		// answerBuyScreen hands the buy screen's result back to the activity; the 3000 ms settle
		// gives the app time to act on it.
		PlayBillingHost.answerBuyScreen(a);
		Host.settle(3000);
	}

	@Test
	public void tabsSwitchAndBoostersCost200UntilUnaffordable() throws Exception {
		MainActivity a = shop();
		View coinsPanel = a.findViewById(R.id.shop_C);
		View boostersPanel = a.findViewById(R.id.shop_B);
		// The coins panel shows first, and the booster button swaps which of the two panels is
		// shown.
		assertTrue(coinsPanel.isShown());
		assertFalse(boostersPanel.isShown());
		a.findViewById(R.id.buy_booster_button).performClick();
		assertFalse(coinsPanel.isShown());
		assertTrue(boostersPanel.isShown());

		// From the starting 500 coins, one 200-coin seat expander leaves 300 in both the home and
		// the shop counters.
		assertEquals("Are you sure you want to buy Seats Expander ?", buyBooster(a, R.id.seatsExpander));
		assertEquals(1, MyProfile.getSeatExpander());
		assertEquals("300", text(a, R.id.coins));
		assertEquals("300", text(a, R.id.coins_shop));

		// Buying the freeze ray adds the flying-coin views to shop_coins within 300 ms; 3000 ms
		// later the count is 1 and 300 - 200 = 100 coins remain.
		ViewGroup flight = (ViewGroup) a.findViewById(R.id.shop_coins);
		int views = flight.getChildCount();
		buyBooster(a, R.id.freeze_Ray);
		Host.settle(300);
		assertTrue(flight.getChildCount() > views);
		Host.settle(3000);
		assertEquals("1", text(a, R.id.freeze_ray_text));
		assertEquals("100", text(a, R.id.coins_shop));
		assertEquals("100", text(a, R.id.coins));

		// At 100 coins the 200-coin shield is shown selected and unclickable; tapping it anyway
		// raises the alert and spends nothing.
		View shield = a.findViewById(R.id.shield);
		assertTrue(shield.isSelected());
		assertFalse(shield.isClickable());
		buyBooster(a, R.id.shield);
		assertEquals("No enought coins!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, MyProfile.getShield());
		assertEquals(100, MyProfile.getCoinsInt());
	}

	@Test
	public void coinPackIsCreditedOnceOnlyWhenPaidAndConsumed() throws Exception {
		MainActivity a = shop();
		// An unpaid buy screen credits nothing, so the coins stay at 500.
		buyPack(a, R.id.coins_500, false);
		assertEquals(500, MyProfile.getCoinsInt());

		// A paid pack is credited once, which in a debug build gives 500 + 1000 = 1500; the empty
		// purchase list shows the purchase was consumed, so it cannot be credited twice.
		buyPack(a, R.id.coins_500, true);
		assertEquals(String.valueOf(500 + PACK_500_CREDIT), text(a, R.id.coins_shop));
		assertEquals(500 + PACK_500_CREDIT, MyProfile.getCoinsInt());
		assertTrue(PlayBillingHost.service().getPurchases(3, a.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
	}

	@Test
	public void anUnsignedRecordOfARealProductIsNotTaken() throws Exception {
		// The purchase is made and approved directly on the billing service before any
		// MainActivity exists, never passing through the shop.
		Host.start();
		UnpaidBillingService billing = PlayBillingHost.service();
		String app = RuntimeEnvironment.getApplication().getPackageName();
		billing.approveNextPurchase();
		PendingIntent buy = billing.getBuyIntent(3, app, InAppBillingClass.COINS_500_SKU, "inapp", "")
				.getParcelable("BUY_INTENT");
		billing.answerBuyScreen(shadowOf(buy).getSavedIntent());

		// The home screen launched afterwards neither credits that purchase, leaving the coins at
		// 500, nor consumes it, leaving the SKU in the purchase list.
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.settle(3000);
		assertEquals(500, MyProfile.getCoinsInt());
		assertEquals(Arrays.asList(InAppBillingClass.COINS_500_SKU), billing.getPurchases(3, app, "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
	}

	@Test
	public void shopFromAGameResultReturnsToItAndCreditsAPack() throws Exception {
		MainActivity home = shop();
		CityModel city = CitiesManager.getCity(0);
		int steps = city.getMoves().length;
		// A duel on city 0 with 50 staked, opened directly from an intent rather than through a
		// host.
		Intent duel = new Intent(home, GameMainActivity.class).putExtra("type", GameMainActivity.GAME_DUAL)
				.putExtra("city", city).putExtra("stake", 50);
		GameMainActivity game = Robolectric.buildActivity(GameMainActivity.class, duel).setup().get();
		// Waits up to 100 × 100 ms for the countdown splash to be removed from the layout.
		for (int i = 0; i < 100 && game.findViewById(R.id.game_splash_screen) != null; i++) {
			Host.settle(100);
		}
		// The host's ranking frames: the table, then every player done, the host first.
		for (int done : new int[] { 0, steps }) {
			String ranking = "{\"HOST\":{\"2\":\"Ana\",\"3\":\"host\",\"4\":20.5,\"6\":" + done + "},"
					+ "\"P0\":{\"2\":\"Me\",\"3\":\"" + MyProfile.getPlayerId() + "\",\"4\":25.0,\"6\":" + done + "},"
					+ "\"P1\":{\"2\":\"Bob\",\"3\":\"bob\",\"4\":30.0,\"6\":" + done + "}}";
			// processData takes each frame in three pieces on the ranking characteristic: START,
			// the JSON body, then END.
			for (String chunk : new String[] { "START", ranking, "END" }) {
				game.processData(chunk, BLEConnectionManager.characteristic_ranking.toString());
			}
		}
		Host.settle(2000);
		View dialog = game.findViewById(R.id.main_dialog_layout);
		assertTrue(Host.texts(dialog).contains("2nd place!"));
		// 50 staked, and 40% of the pot of 150 for the second place.
		assertEquals(500 - 50 + 60, MyProfile.getCoinsInt());

		// Next on the result opens the shop over the game, and a paid pack there lifts 510 to 510
		// + PACK_500_CREDIT.
		game.findViewById(R.id.next).performClick();
		Host.settle(500);
		buyPack(game, R.id.coins_500, true);
		assertEquals(510 + PACK_500_CREDIT, MyProfile.getCoinsInt());

		// Exit closes only the shop: the game keeps running, its result still reads 2nd place, and
		// the pack is not credited a second time.
		game.findViewById(R.id.exit).performClick();
		Host.settle(2000);
		assertEquals(510 + PACK_500_CREDIT, MyProfile.getCoinsInt());
		assertFalse(game.isFinishing());
		assertTrue(Host.texts(dialog).contains("2nd place!"));
	}
}
