/*
 * Reads a product's id and price from one JSON entry, in the constructor.
 */
package com.dalbelio.inappimpl.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as the billing service describes it (one entry of DETAILS_LIST). */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// productId is required, and getString throws JSONException without it; a missing price
		// becomes an empty string.
		mSku = o.getString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	/** The formatted price with its currency, as the store shows it. */
	public String getPrice() {
		return mPrice;
	}
}
