/*
 * Stand-in for the Play billing service (the Play Store app's in-app billing, version 3, not
 * served here), the service inappbilling.IabHelper binds with the action
 * com.android.vending.billing.InAppBillingService.BIND in the package com.android.vending.
 *
 * It answers unpaid: the buy screen of every purchase flow answers RESULT_CANCELED with
 * RESPONSE_CODE 1 (cancelled by the user). Only a test's own call to approveNextPurchase() makes
 * the next buy screen answer RESULT_OK with a purchase record (INAPP_PURCHASE_DATA: the sku, the
 * developer payload and a purchase token; an empty INAPP_DATA_SIGNATURE, since the stand-in holds
 * no Play signing key). An approved item is owned, listed by getPurchases, until consumePurchase
 * removes it; an owned item cannot be bought again (RESPONSE_CODE 7).
 *
 * The purchase flow: getBuyIntent answers a PendingIntent for the buy screen (an intent with the
 * action com.android.vending.billing.PURCHASE naming the sku and payload), which IabHelper starts
 * with startIntentSenderForResult. No screen of the Play Store exists here: answerBuyScreen(intent)
 * is the screen's answer to that intent, and whoever plays the host delivers it to the activity's
 * onActivityResult under the flow's request code. Under Robolectric, stubs.PlayBillingHost hands
 * this service to bindService (install) and plays the buy screen (answerBuyScreen(Activity)).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class UnpaidBillingService extends IInAppBillingService.Stub {

	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PLAY_PACKAGE = "com.android.vending";

	private static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";
	private static final String EXTRA_PACKAGE = "packageName";
	private static final String EXTRA_SKU = "sku";
	private static final String EXTRA_PAYLOAD = "developerPayload";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	/** Owned items in order of purchase: sku to its purchase record. */
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private boolean approveNext;
	private int flows;

	public UnpaidBillingService(Context context) {
		this.context = context;
	}

	/** For tests only: the next buy screen answers paid. */
	public synchronized void approveNextPurchase() {
		approveNext = true;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
			String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (isBillingSupported(apiVersion, packageName, type) != RESULT_OK) {
			answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return answer;
		}
		if (owned.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
			return answer;
		}
		Intent buy = new Intent(ACTION_BUY).setPackage(PLAY_PACKAGE)
				.putExtra(EXTRA_PACKAGE, packageName).putExtra(EXTRA_SKU, sku)
				.putExtra(EXTRA_PAYLOAD, developerPayload);
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++flows, buy,
				PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/**
	 * The buy screen's answer to a buy intent of getBuyIntent: cancelled by the user, unless a
	 * test approved this purchase.
	 */
	public synchronized Instrumentation.ActivityResult answerBuyScreen(Intent buy) {
		Intent data = new Intent();
		if (!approveNext) {
			data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		approveNext = false;
		String sku = buy.getStringExtra(EXTRA_SKU);
		JSONObject purchase = new JSONObject();
		try {
			purchase.put("orderId", "stand-in-order-" + flows);
			purchase.put("packageName", buy.getStringExtra(EXTRA_PACKAGE));
			purchase.put("productId", sku);
			purchase.put("purchaseTime", System.currentTimeMillis());
			purchase.put("purchaseState", 0);
			purchase.put("developerPayload", buy.getStringExtra(EXTRA_PAYLOAD));
			purchase.put("purchaseToken", "stand-in-token-" + flows);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		owned.put(sku, purchase);
		data.putExtra("RESPONSE_CODE", RESULT_OK);
		data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
		data.putExtra("INAPP_DATA_SIGNATURE", "");
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		Bundle answer = new Bundle();
		if (isBillingSupported(apiVersion, packageName, type) != RESULT_OK) {
			answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return answer;
		}
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> records = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, JSONObject> item : owned.entrySet()) {
			skus.add(item.getKey());
			records.add(item.getValue().toString());
			signatures.add("");
		}
		// The continuation token is ignored and no INAPP_CONTINUATION_TOKEN is ever put, so every
		// owned item comes back in this one answer. Play's billing service can split a long list
		// into pages and name the next page with that key.
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", records);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName,
			String purchaseToken) {
		for (Iterator<JSONObject> i = owned.values().iterator(); i.hasNext();) {
			if (i.next().optString("purchaseToken").equals(purchaseToken)) {
				i.remove();
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
