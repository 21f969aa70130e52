/*
 * Collects, per product id, the details and the owned purchase that a query adds through the
 * package-private add methods, and hands them out by id or as fresh lists.
 */
package com.dalbelio.inappimpl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Product details and owned purchases, by product id, as one query found them. */
public class Inventory {
	private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	/** The ids of the products with details. */
	public List<String> getAllSkus() {
		// A new list on each call, so a caller may sort or change it without touching the map;
		// order follows the HashMap, not insertion.
		return new ArrayList<String>(mSkuDetails.keySet());
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases.values());
	}

	/** The owned purchase of a product, or null. */
	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	void addSkuDetails(SkuDetails details) {
		// Keyed by getSku, so details for an id already present replace the earlier ones.
		mSkuDetails.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
