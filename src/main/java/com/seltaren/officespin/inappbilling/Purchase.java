/*
 * Parses a purchase record once, in the package-private constructor, and keeps three of its
 * fields; it is built only inside this package, from JSON the billing service sent.
 */
package com.seltaren.officespin.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item bought from the Play billing service, read from its purchase record (the JSON of
 * INAPP_PURCHASE_DATA).
 */
public class Purchase {

	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	Purchase(String purchaseData) throws JSONException {
		JSONObject record = new JSONObject(purchaseData);
		// productId is required: getString throws JSONException when it is missing, while the
		// other two fields fall back to "".
		mSku = record.getString("productId");
		mDeveloperPayload = record.optString("developerPayload");
		mToken = record.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	/** The string given to launchPurchaseFlow for this purchase; empty when none was given. */
	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	/** Names the purchase to consumePurchase. */
	String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "Purchase{sku=" + mSku + "}";
	}
}
