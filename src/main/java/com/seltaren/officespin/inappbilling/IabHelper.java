/*
 * Wraps the bound IInAppBillingService for one-time products. startSetup binds the service and
 * sets mSetupDone from isBillingSupported, and every later call checks that flag.
 * queryInventoryAsync and consumeAsync run the remote call in an AsyncTask and report in
 * onPostExecute. launchPurchaseFlow opens the buy screen and leaves mPurchasePending set until
 * handleActivityResult takes the answer. mAsyncOperation is the one-at-a-time lock: flagStartAsync
 * takes it, and each path clears it before its listener runs. Records from both the purchase
 * answer and the owned list must pass verifySignature before they become Purchase objects.
 */
package com.seltaren.officespin.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play billing service (in-app billing version 3) about one-time products: binds
 * it in startSetup, lists the owned items, runs the purchase flow through the Play Store's buy
 * screen and consumes bought items. One asynchronous operation runs at a time: starting another
 * throws IllegalStateException until the first ends or flagEndAsync ends it. Every listener is
 * called on the main thread.
 *
 * Purchase records are checked against their signature with the app's public key. A record that
 * cannot be checked against a real RSA key (the app ships a placeholder) is refused, but for the
 * reserved test product android.test.purchased, which the Play Store answers unsigned.
 */
public class IabHelper {

	/**
	 * Runs once per startSetup on success or failure, including when the service cannot be bound
	 * at all.
	 */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/**
	 * purchase is non-null only when the result is a success.
	 */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * On failure the inventory still holds the pages read before the error.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	/**
	 * Hands back the purchase given to consumeAsync, whatever the result.
	 */
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	// response codes of the billing service
	static final int RESPONSE_OK = 0;
	private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	// the helper's own failures
	private static final int ERROR_REMOTE = -1001;
	private static final int ERROR_BAD_RESPONSE = -1002;
	private static final int ERROR_VERIFICATION_FAILED = -1003;
	private static final int ERROR_SEND_INTENT_FAILED = -1004;
	private static final int ERROR_USER_CANCELLED = -1005;
	private static final int ERROR_UNKNOWN_PURCHASE_RESULT = -1006;
	private static final int ERROR_MISSING_TOKEN = -1007;

	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String VENDING_PACKAGE = "com.android.vending";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String TEST_SKU = "android.test.purchased";
	private static final String TAG = "IabHelper";

	private final Context mContext;
	/**
	 * null when the given key did not decode; then only unsigned test purchases pass
	 * verifySignature.
	 */
	private final PublicKey mSignatureKey;
	private boolean mDebugLog = false;
	/**
	 * Set only by a supported answer in onServiceConnected, and cleared on disconnect or dispose;
	 * checkSetupDone reads it.
	 */
	private boolean mSetupDone = false;
	/**
	 * Once true it stays true; the listeners of tasks still running are then not called.
	 */
	private boolean mDisposed = false;
	// name of the asynchronous operation in progress, null when none
	private String mAsyncOperation = null;

	/**
	 * Set by the service connection; the async tasks copy it when they start, so a disconnect
	 * while one runs does not change the binder it uses.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConnection;

	// the purchase flow waiting for the buy screen's answer
	private boolean mPurchasePending = false;
	/**
	 * handleActivityResult takes only an activity result with this code.
	 */
	private int mPurchaseRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		// decodeKey swallows every error, so a bad key never throws here.
		mSignatureKey = decodeKey(base64PublicKey);
		if (mSignatureKey == null) {
			Log.w(TAG, "No RSA public key configured: only unsigned test purchases are taken.");
		}
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds the billing service and asks it whether one-time products can be bought. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		// Only a successful setup blocks a second call; after a failed one mSetupDone is still
		// false.
		if (mSetupDone) {
			throw new IllegalStateException("IabHelper is already set up.");
		}
		mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A binding that completes after dispose is ignored, and its listener is never
				// called.
				if (mDisposed) {
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				if (mService == null) {
					result = new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service cannot be reached.");
				} else {
					try {
						int response = mService.isBillingSupported(API_VERSION,
								mContext.getPackageName(), ITEM_TYPE_INAPP);
						// Any response but 0, for example 3 when billing is unavailable, leaves
						// the helper unusable; the listener gets that code in the result.
						mSetupDone = response == RESPONSE_OK;
						result = new IabResult(response, mSetupDone ? "Setup done."
								: "In-app billing is not supported.");
					} catch (RemoteException e) {
						result = new IabResult(ERROR_REMOTE, "Billing service failed during setup.");
					}
				}
				logDebug("setup: " + result);
				if (listener != null) {
					listener.onIabSetupFinished(result);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("billing service disconnected");
				mService = null;
				// Operations after this throw IllegalStateException until a new setup succeeds.
				mSetupDone = false;
			}
		};

		// setPackage limits the bind to the Play Store's service.
		Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
		boolean bound;
		try {
			// BIND_AUTO_CREATE starts the service if it is not running; the answer arrives later
			// in onServiceConnected.
			bound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		// No callback follows a failed bind, so the listener is told here, before startSetup
		// returns.
		if (!bound) {
			mServiceConnection = null;
			if (listener != null) {
				listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
						"Billing service is not available on this device."));
			}
		}
	}

	/** Unbinds the service; the helper cannot be used afterwards. */
	public void dispose() {
		mSetupDone = false;
		// Only a successful bind left a connection to unbind; a second dispose skips the unbind.
		if (mServiceConnection != null) {
			mContext.unbindService(mServiceConnection);
		}
		mDisposed = true;
		mService = null;
		mServiceConnection = null;
		mPurchaseListener = null;
		// A buy screen that is still open can no longer reach a listener, and handleActivityResult
		// then returns false.
		mPurchasePending = false;
	}

	/** Ends the asynchronous operation in progress, so another may start. */
	public void flagEndAsync() {
		logDebug("ending async operation: " + mAsyncOperation);
		// Besides the tasks' own calls, this is the only release of a launched purchase's lock
		// when handleActivityResult is never reached.
		mAsyncOperation = null;
	}

	/**
	 * Lists the owned items into an Inventory. Prices are not asked of the service (nothing reads
	 * them), so querySkuDetails and moreSkus change nothing.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		// Captured on the main thread, so doInBackground does not read mService while the
		// connection may change it.
		final IInAppBillingService service = mService;
		new AsyncTask<Void, Void, IabResult>() {

			private final Inventory inventory = new Inventory();

			@Override
			protected IabResult doInBackground(Void... params) {
				// Runs the blocking getPurchases calls on a worker thread.
				return queryPurchases(service, inventory);
			}

			@Override
			protected void onPostExecute(IabResult result) {
				// The lock is released before the listener runs, so the listener may start the
				// next operation.
				flagEndAsync();
				logDebug("inventory: " + result);
				// After dispose the result is dropped, but the lock above is still released.
				if (!mDisposed && listener != null) {
					listener.onQueryInventoryFinished(result, inventory);
				}
			}
		}.execute();
	}

	/**
	 * Opens the buy screen for sku. Its answer comes to act's onActivityResult with requestCode,
	 * which must hand it to handleActivityResult; the listener then hears the outcome.
	 * developerPayload comes back in the Purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		IabResult failure;
		try {
			// A synchronous remote call on the calling thread.
			Bundle answer = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, developerPayload);
			int response = getResponseCode(answer);
			PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
			if (response != RESPONSE_OK) {
				failure = new IabResult(response, "Cannot buy " + sku + ".");
			} else if (buyIntent == null) {
				failure = new IabResult(ERROR_BAD_RESPONSE, "No buy screen for " + sku + ".");
			} else {
				logDebug("launching buy screen for " + sku);
				// Set before the screen starts, since only these fields let handleActivityResult
				// match its answer to this flow.
				mPurchasePending = true;
				mPurchaseRequestCode = requestCode;
				mPurchaseListener = listener;
				// The fill-in Intent is empty and the flag masks are 0, so the PendingIntent is
				// sent as the service built it.
				act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode,
						new Intent(), 0, 0, 0);
				// Success returns with the lock still held; handleActivityResult releases it.
				return;
			}
		} catch (IntentSender.SendIntentException e) {
			failure = new IabResult(ERROR_SEND_INTENT_FAILED, "Buy screen cannot be opened.");
		} catch (RemoteException e) {
			failure = new IabResult(ERROR_REMOTE, "Billing service failed to start the purchase.");
		}
		// Every failure path, including a SendIntentException thrown after the fields above were
		// set, clears them and the lock before the listener hears.
		mPurchasePending = false;
		mPurchaseListener = null;
		flagEndAsync();
		if (listener != null) {
			listener.onIabPurchaseFinished(failure, null);
		}
	}

	/**
	 * Takes the buy screen's answer: true when the activity result belongs to the purchase flow,
	 * whose listener has then heard the outcome.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or with no purchase waiting, are left to the caller;
		// checkSetupDone comes after this, so an unrelated result never throws.
		if (!mPurchasePending || requestCode != mPurchaseRequestCode) {
			return false;
		}
		checkSetupDone("handleActivityResult");
		flagEndAsync();
		// Taken into a local and cleared first, so the listener may launch a new purchase from its
		// callback.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchasePending = false;
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// The checks run from the outside in: the activity result, then the service's response
		// code in the extras, then the record and its signature.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(ERROR_USER_CANCELLED, "Purchase cancelled.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(ERROR_UNKNOWN_PURCHASE_RESULT, "Unknown purchase result " + resultCode + ".");
		} else if (data == null) {
			result = new IabResult(ERROR_BAD_RESPONSE, "Purchase answered no data.");
		} else {
			// A missing RESPONSE_CODE counts as 0, see getResponseCode.
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (response != RESPONSE_OK) {
				result = new IabResult(response, "Purchase failed.");
			} else if (purchaseData == null) {
				result = new IabResult(ERROR_BAD_RESPONSE, "Purchase answered no purchase record.");
			} else if (!verifySignature(purchaseData, signature)) {
				result = new IabResult(ERROR_VERIFICATION_FAILED, "Purchase signature does not match.");
			} else {
				try {
					// The JSON is parsed only after the signature matched the exact string the
					// service sent.
					purchase = new Purchase(purchaseData);
					result = new IabResult(RESPONSE_OK, "Purchase done.");
				} catch (JSONException e) {
					result = new IabResult(ERROR_BAD_RESPONSE, "Purchase record cannot be read.");
				}
			}
		}
		logDebug("purchase: " + result);
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
		// true even when the purchase failed, because the result belonged to this flow.
		return true;
	}

	/** Consumes a bought item, so it can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		new AsyncTask<Void, Void, IabResult>() {

			@Override
			protected IabResult doInBackground(Void... params) {
				// The token check runs on the worker thread too, so even a missing token is
				// reported from onPostExecute with the lock released; optString makes a record
				// without purchaseToken end here.
				String token = purchase.getToken();
				if (TextUtils.isEmpty(token)) {
					return new IabResult(ERROR_MISSING_TOKEN, "No purchase token for " + purchase.getSku() + ".");
				}
				try {
					// Only a response of 0 means the sku may be bought again.
					int response = service.consumePurchase(API_VERSION, packageName, token);
					return new IabResult(response, response == RESPONSE_OK ? "Consumed "
							+ purchase.getSku() + "." : "Cannot consume " + purchase.getSku() + ".");
				} catch (RemoteException e) {
					return new IabResult(ERROR_REMOTE, "Billing service failed to consume.");
				}
			}

			@Override
			protected void onPostExecute(IabResult result) {
				flagEndAsync();
				logDebug("consume: " + result);
				if (!mDisposed && listener != null) {
					listener.onConsumeFinished(purchase, result);
				}
			}
		}.execute();
	}

	/**
	 * Pages through getPurchases, asking for the first page with a null token, and adds each
	 * verified record to inventory. A failure on any page returns at once and leaves the earlier
	 * pages in inventory.
	 */
	private IabResult queryPurchases(IInAppBillingService service, Inventory inventory) {
		String packageName = mContext.getPackageName();
		String continuationToken = null;
		try {
			do {
				Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP,
						continuationToken);
				int response = getResponseCode(owned);
				if (response != RESPONSE_OK) {
					return new IabResult(response, "Cannot list owned items.");
				}
				ArrayList<String> records = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The lists pair by index, so a page with unequal sizes is refused whole.
				if (records == null || signatures == null || records.size() != signatures.size()) {
					return new IabResult(ERROR_BAD_RESPONSE, "Owned items answered without records.");
				}
				for (int i = 0; i < records.size(); i++) {
					// A bad signature skips just that item; the query still succeeds.
					if (verifySignature(records.get(i), signatures.get(i))) {
						// A later record for the same sku replaces the earlier one in the map.
						inventory.addPurchase(new Purchase(records.get(i)));
					} else {
						Log.w(TAG, "Owned item with a signature that does not match, skipped.");
					}
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continuationToken));
		} catch (RemoteException e) {
			return new IabResult(ERROR_REMOTE, "Billing service failed to list owned items.");
		} catch (JSONException e) {
			return new IabResult(ERROR_BAD_RESPONSE, "Owned item record cannot be read.");
		}
		return new IabResult(RESPONSE_OK, "Owned items listed.");
	}

	/** The service leaves RESPONSE_CODE out when all went well. */
	private static int getResponseCode(Bundle answer) {
		// Example: an Integer 0 and a Long 0 both give 0, while a String code gives
		// ERROR_BAD_RESPONSE.
		Object code = answer == null ? null : answer.get("RESPONSE_CODE");
		if (code == null) {
			return RESPONSE_OK;
		}
		if (code instanceof Number) {
			return ((Number) code).intValue();
		}
		return ERROR_BAD_RESPONSE;
	}

	/**
	 * true only for a SHA1withRSA signature over purchaseData's UTF-8 bytes that matches
	 * mSignatureKey, or for an unsigned test record; every error counts as false.
	 */
	private boolean verifySignature(String purchaseData, String signature) {
		try {
			if (TextUtils.isEmpty(signature)) {
				// An unsigned record is taken only when it parses and names the test sku; a JSON
				// error lands in the catch and gives false.
				return TEST_SKU.equals(new Purchase(purchaseData).getSku());
			}
			if (mSignatureKey == null) {
				return false;
			}
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(mSignatureKey);
			check.update(purchaseData.getBytes("UTF-8"));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Signature cannot be checked: " + e);
			return false;
		}
	}

	/** The key as X.509 RSA public key in base64, or null when it is not one. */
	private static PublicKey decodeKey(String base64PublicKey) {
		try {
			// A bad base64 string and bytes that are not an X.509 RSA key both land in the catch.
			byte[] key = Base64.decode(base64PublicKey, Base64.DEFAULT);
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
		} catch (Exception e) {
			return null;
		}
	}

	private void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of.");
		}
	}

	/**
	 * Each operation calls this before flagStartAsync, so a refused call never takes the lock.
	 */
	private void checkSetupDone(String operation) {
		checkNotDisposed();
		if (!mSetupDone) {
			throw new IllegalStateException("IabHelper is not set up; cannot " + operation + ".");
		}
	}

	private void flagStartAsync(String operation) {
		// Any second operation, even one of the same kind, is refused while one runs.
		if (mAsyncOperation != null) {
			throw new IllegalStateException("Cannot start " + operation + " while "
					+ mAsyncOperation + " is in progress.");
		}
		mAsyncOperation = operation;
		logDebug("starting async operation: " + operation);
	}

	private void logDebug(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}
}
