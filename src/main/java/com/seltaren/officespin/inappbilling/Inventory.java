/*
 * A map from sku to Purchase that IabHelper fills page by page; a sku seen twice keeps its last
 * purchase.
 */
package com.seltaren.officespin.inappbilling;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the player owns, by sku, as queryInventoryAsync found them.
 */
public class Inventory {

	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	/** The purchase of an owned sku, or null when the sku is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	/**
	 * Package-private, so only the billing code adds items.
	 */
	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
