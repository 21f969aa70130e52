/*
 * Parses signed purchase JSON once, in the constructor, keeping the raw text and the signature
 * next to the product id and token it reads.
 */
package com.dalbelio.inappimpl.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase: the purchase data as the billing service signed it, and its signature. */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		// The raw text is kept, not rebuilt from o, so it stays exactly the characters the
		// signature covers.
		mOriginalJson = json;
		mSignature = signature;
		// getString throws JSONException when productId is absent, so the purchase is never built.
		mSku = o.getString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getSku() {
		return mSku;
	}

	/** The token that identifies the purchase to the service (consumption). */
	public String getToken() {
		return mToken;
	}
}
