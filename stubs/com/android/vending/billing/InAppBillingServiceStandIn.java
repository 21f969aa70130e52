// Stand-in for Google Play's billing service (the Play Store app), for tests: a plain binder that
// answers unpaid. It knows no products or purchases until a test adds a product (addProduct) or pays
// for one (pay, signed with the test's own private key); consumePurchase forgets a paid purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> prices = new LinkedHashMap<String, String>();
	/** Paid purchases by token: {sku, purchase data, signature}. */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

	public InAppBillingServiceStandIn(Context context) {
		this.context = context;
	}

	public synchronized void addProduct(String sku, String price) {
		prices.put(sku, price);
	}

	/** The store's answer to a purchase flow that paid for sku, signed with key. */
	public synchronized Intent pay(String sku, PrivateKey key) throws Exception {
		String token = "token." + sku + "." + owned.size();
		// The data carries no developerPayload, unlike Play's, which echoes the payload given to
		// getBuyIntent.
		String data = new JSONObject().put("orderId", "order." + token)
				.put("packageName", context.getPackageName()).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(data.getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(token, new String[] {sku, data, signature});
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	/** The store's answer to a purchase flow left unpaid. */
	public Intent unpaid() {
		return new Intent().putExtra("RESPONSE_CODE", 1);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = new Bundle();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus == null || skus.size() > 20) {
			answer.putInt("RESPONSE_CODE", 5);
			return answer;
		}
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skus)
				if (prices.containsKey(sku))
					details.add(new JSONObject().put("productId", sku).put("type", type)
							.put("price", prices.get(sku)).toString());
		} catch (Exception e) {
			answer.putInt("RESPONSE_CODE", 6);
			return answer;
		}
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle answer = new Bundle();
		for (String[] purchase : owned.values())
			if (purchase[0].equals(sku)) {
				answer.putInt("RESPONSE_CODE", 7);
				return answer;
			}
		if (!prices.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", 4);
			return answer;
		}
		Intent store = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, store, PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		// Every paid purchase is listed whatever the type asked, unlike Play, which lists only
		// purchases of that type.
		for (String[] purchase : owned.values()) {
			skus.add(purchase[0]);
			data.add(purchase[1]);
			signatures.add(purchase[2]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}
}
