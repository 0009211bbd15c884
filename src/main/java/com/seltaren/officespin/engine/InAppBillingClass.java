/*
 * Handles in-app coin purchases through the IabHelper wrapper. startInAppBillingConnection must
 * run first: it builds the helper, sets it up asynchronously, then queries inventory for the known
 * SKUs and consumes any owned purchase so it can be bought again. buyProduct starts a purchase
 * flow with a fresh random payload. The hosting activity must pass its results to
 * onActivityResult, after which mPurchaseFinishedListener checks the payload, consumes the item,
 * credits coins to the profile and notifies the optional BuyCoinsListener. After
 * closeInAppBillingConnection the helper is null and the other calls return without acting.
 */
package com.seltaren.officespin.engine;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.seltaren.officespin.inappbilling.IabHelper;
import com.seltaren.officespin.inappbilling.IabResult;
import com.seltaren.officespin.inappbilling.Inventory;
import com.seltaren.officespin.inappbilling.Purchase;
import com.seltaren.officespin.interfaces.BuyCoinsListener;
import com.seltaren.officespin.utils.CheckGoogleAccount;
import com.seltaren.officespin.utils.UserUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class InAppBillingClass {

	public static final String COINS_500_SKU = "500_coins";
	public static final String COINS_1500_SKU = "1500_coins";
	public static final String COINS_3000_SKU = "3000_coins";
	/**
	 * Google Play's static test product id, bought instead of the requested SKU when
	 * UserUtils.isInDebug is true.
	 */
	public static final String test = "android.test.purchased";

	/**
	 * SKUs queried at setup and accepted on purchase. The test id is included so test purchases
	 * are credited and consumed too.
	 */
	List<String> allSKUs = new ArrayList<String>();
	SavePref pref;

	Map<String, String> prices = new HashMap<String, String>();
	public Map<String, String> productsPrices = new HashMap<String, String>();
	private ProfileHelper mUserProfile;

	/**
	 * The order of adds is the order in which checkProductsDetails consumes owned items.
	 */
	public InAppBillingClass(ProfileHelper userProfile) {
		this.mUserProfile = userProfile;
		allSKUs.add(COINS_500_SKU);
		allSKUs.add(COINS_1500_SKU);
		allSKUs.add(COINS_3000_SKU);
		allSKUs.add(test);

	}

	// InAppBilling Variables:
	public static final int BUY_PRODUCT_REQUEST_CODE = 12001;
	// The helper object
	private IabHelper mHelper;

	public void startInAppBillingConnection(Activity mActivity) {
		// Create the helper, passing it our context and the public key to
		// verify signatures with
		Log.d("OFFICE SPIN", "Creating IAB helper.");
		mHelper = new IabHelper(mActivity,
				"BASE64_PUBLIC_KEY_PLACEHOLDER");
		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(false);
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d("OFFICE SPIN", "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d("OFFICE SPIN", "Setup finished.");
				// On setup failure nothing is queried or consumed, and no error is reported.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.

					return;
				}
				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// The true flag asks the helper to fetch product details along with owned
				// purchases for every SKU, and the result goes to mGotInventoryListener.
				mHelper.queryInventoryAsync(true, allSKUs,
						mGotInventoryListener);
			}
		});
	}

	/**
	 * Nulling mHelper makes later calls return early, and the pending setup callback quits if it
	 * fires afterwards. If dispose throws, the exception is swallowed and mHelper stays set.
	 */
	public void closeInAppBillingConnection() {
		try {
			if (mHelper != null)
				mHelper.dispose();
			mHelper = null;
		} catch (Exception e) {

		}
	}

	/**
	 * Returns true only when the helper claims the result as its purchase response, so the caller
	 * can skip its own handling. With no helper, or on an IllegalStateException from it, the
	 * result counts as unhandled.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("OFFICE SPIN", "onActivityResult(" + requestCode + ","
				+ resultCode + "," + data);
		if (mHelper == null)
			return false;

		try {
			// Pass on the activity result to the helper for handling
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to
				// in-app
				// billing...
				return false;
			} else {
				Log.d("OFFICE SPIN", "onActivityResult handled by IABUtil.");
				return true;
			}
		} catch (java.lang.IllegalStateException e) {
			Log.d("on activity result exception", e.toString());
		}

		return false;
	}

	// Listeners:

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			// Failed or cancelled purchases end here without calling the listener.
			if (result.isFailure()) {
				return;
			}

			// The purchase passes only if its payload equals the one stored by the latest
			// buyProduct call on this instance.
			if (!verifyDeveloperPayload(purchase)) {
				Log.d("buy item ", "fail payload check");
				return;
			}

			String sku = purchase.getSku();

			// Only known SKUs are credited. addUserCoins starts consumption asynchronously, so the
			// listener's success fires before consumption finishes.
			if (allSKUs.contains(sku)) {
				addUserCoins(purchase);
				// notify purchase success
				if(listener != null)
					listener.succes();

			}
		}
	};

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			// Owned items are consumed only on a successful query; a failed query is ignored.
			if (!result.isFailure()) {
				checkProductsDetails(inventory);
			}
		}
	};

	/**
	 * Alphabet for payloads: digits at indices 0 to 9 and lowercase letters at 10 to 35, so index
	 * 10 gives 'a' and index 35 gives 'z'.
	 */
	private static final char[] symbols = new char[36];

	static {
		for (int idx = 0; idx < 10; ++idx)
			symbols[idx] = (char) ('0' + idx);
		for (int idx = 10; idx < 36; ++idx)
			symbols[idx] = (char) ('a' + idx - 10);
	}

	/**
	 * Builds fixed-length strings with each character drawn uniformly from symbols by
	 * SecureRandom. The buffer is reused between calls, so one instance should not serve two
	 * threads.
	 */
	public class RandomString {

		private final Random random = new SecureRandom();

		private final char[] buf;

		public RandomString(int length) {
			if (length < 1)
				throw new IllegalArgumentException("length < 1: " + length);
			buf = new char[length];
		}

		public String nextString() {
			for (int idx = 0; idx < buf.length; ++idx)
				buf[idx] = symbols[random.nextInt(symbols.length)];
			return new String(buf);
		}
	}

	/**
	 * Makes 130 random bits in base 32, which is at most 26 characters (130 / 5). It is shorter
	 * when leading bits are zero, because BigInteger drops leading zeros.
	 */
	public final class SessionIdentifierGenerator {
		private SecureRandom random = new SecureRandom();

		public String nextSessionId() {
			return new BigInteger(130, random).toString(32);
		}
	}

	/**
	 * Payload of the most recent purchase launch, empty until buyProduct runs. Each call
	 * overwrites it, so only the latest flow's result can pass verifyDeveloperPayload.
	 */
	String mPayload = "";

	public void buyProduct(String productID, Activity mActivity) {
		// offer purchase product:
		if (UserUtils.isInDebug()) {
			productID = test;
		}
		// 36 characters from a 36-symbol alphabet.
		RandomString pay = new RandomString(36);
		mPayload = pay.nextString();
		Log.e("Random generated Payload", ">>>>> generated");
		try {
			if (mHelper == null)
				return;
			// Clears the helper's in-progress flag so this launch isn't refused because an earlier
			// async operation was never marked finished.
			mHelper.flagEndAsync();
			mHelper.launchPurchaseFlow(mActivity, productID,
					BUY_PRODUCT_REQUEST_CODE, mPurchaseFinishedListener,
					mPayload);
		} catch (java.lang.IllegalStateException e) {
			// An IllegalStateException from the launch leads to CheckGoogleAccount prompting for
			// account setup instead of the purchase.
			CheckGoogleAccount.setUpAccount(mActivity);

		} catch (Exception e1) {
			Log.d("OFFICE SPIN", e1.toString());
		}
	}

	/*
	 * Consumes every owned product found in the inventory
	 * 
	 * @param inventory The inventory from google billing services
	 */
	public void checkProductsDetails(Inventory inventory) {
		// A non-null purchase for a SKU means the item is owned and not yet consumed, so it is
		// consumed to allow buying it again.
		for (int i = 0; i < allSKUs.size(); i++) {
			String sku = allSKUs.get(i);
			Purchase prodPurchase = inventory.getPurchase(sku);
			// there are products for consume
			if (prodPurchase != null) {
				consumeProduct(sku, inventory.getPurchase(sku));
			}
		}
	}

	/**
	 * Consumption is asynchronous and reports to mConsumeFinishedListener. Without a helper the
	 * call does nothing.
	 */
	public void consumeProduct(final String sku, final Purchase purchase)  {
		// for consume - mean ends the purchase for a new one.
		if (mHelper != null){
			mHelper.flagEndAsync();
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}

	}

	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		/*
		 * verify that the developer payload of the purchase is correct. It will
		 * be the same one that you sent when initiating the purchase.
		 * 
		 * WARNING: Locally generating a random string when starting a purchase
		 * and verifying it here might seem like a good approach, but this will
		 * fail in the case where the user purchases an item on one device and
		 * then uses your app on a different device, because on the other device
		 * you will not have access to the random string you originally
		 * generated.
		 * 
		 * So a good developer payload has these characteristics:
		 * 
		 * 1. If two different users purchase an item, the payload is different
		 * between them, so that one user's purchase can't be replayed to
		 * another user.
		 * 
		 * 2. The payload must be such that you can verify it even when the app
		 * wasn't the one who initiated the purchase flow (so that items
		 * purchased by the user on one device work on other devices owned by
		 * the user).
		 * 
		 * Using your own server to store and verify developer payloads across
		 * app installations is recommended.
		 */

		return payload.equals(mPayload);
	}

	/**
	 * Starts consumption, then credits coins at once without waiting for it to finish. In debug
	 * every purchase adds 1000 coins whatever the SKU. Otherwise the amount is 500, 1500 or 3000
	 * by SKU, and the test SKU is consumed but credits nothing.
	 */
	public void addUserCoins(Purchase purchase) {

		String sku = purchase.getSku();

		if (UserUtils.isInDebug()) {
			consumeProduct(sku, purchase);
			mUserProfile.addCoins(1000, true);
		} else {
			consumeProduct(sku, purchase);
			if (sku.equals(COINS_500_SKU)) {
				mUserProfile.addCoins(500, true);
			} else if (sku.equals(COINS_1500_SKU)) {
				mUserProfile.addCoins(1500, true);
			} else if (sku.equals(COINS_3000_SKU)) {
				mUserProfile.addCoins(3000, true);

			}
		}

	}
	
	/**
	 * Both branches are empty, so the consume outcome has no effect.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			if (result.isSuccess()) {
				
			} else {
				
			}
		}
	};
	public IabHelper getIabHelper() {
		return mHelper;
	}
	
	/**
	 * Optional purchase listener that may stay null; only succes is ever called on it.
	 */
	BuyCoinsListener listener=null;
	
	public void setBuyCoinsListener(BuyCoinsListener listener){
		this.listener = listener;
	}
}
