/*
 * Setup must finish before any other call, because every operation fetches the bound service and
 * throws IllegalStateException while it is missing. Only one purchase runs at a time:
 * launchPurchaseFlow stores the listener and request code, and handleActivityResult matches the
 * result against them, clears them and checks the signature. Inventory queries run on a single
 * worker thread. Consumption first reads the owned purchases on the calling thread and then
 * consumes on the worker. dispose unbinds the service and shuts the worker down.
 */
package com.dalbelio.inappimpl.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One-time products through Google Play's billing service (API version 3): binds the service, checks
 * that it supports in-app products, buys through the store's buy intent, lists owned purchases and
 * product details, and consumes. A purchase counts only with a valid SHA1withRSA signature of its data
 * under the app's base64 X.509 public key; an empty key refuses every purchase. Queries and
 * consumption run on a worker thread, and their listeners are called on the main thread.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Negative codes come from the helper itself rather than from the service, so a listener can
	 * tell a local failure from a service answer within the same IabResult.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Sent with every service call and checked during setup.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String VENDING_PACKAGE = "com.android.vending";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	private static final String DETAILS_LIST = "DETAILS_LIST";
	private static final String BUY_INTENT = "BUY_INTENT";
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * Answers of the async calls are posted here, so listeners run on the main thread whichever
	 * thread started the call.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * A single thread, so queries and consumptions run one after another in the order they were
	 * submitted.
	 */
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
	/**
	 * volatile because the connection callbacks write it while service() reads it from whichever
	 * thread calls in; null means not set up or disconnected.
	 */
	private volatile IInAppBillingService mService;
	private ServiceConnection mConnection;
	/**
	 * Together with mPurchaseListener, this describes the one purchase in progress; a null
	 * listener means none is in progress.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// The application context keeps the binding independent of any one activity.
		mContext = context.getApplicationContext();
		mPublicKey = base64PublicKey;
	}

	/** Binds the billing service; the listener hears whether in-app billing can be used. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				// Starts as unavailable, so a null service from asInterface reports that code.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (service != null)
						response = service.isBillingSupported(API_VERSION, mContext.getPackageName(),
								ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Only an OK answer makes the service available; any other response leaves
				// mService null, so later calls throw.
				if (response == BILLING_RESPONSE_RESULT_OK)
					mService = service;
				// The message follows the outcome. For example, when the service binds but
				// isBillingSupported returns 3, service is non-null and mService stays null, so
				// the message is "In-app billing not supported".
				listener.onIabSetupFinished(new IabResult(response,
						service == null ? "Billing service unavailable"
								: mService == null ? "In-app billing not supported" : "Set up"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Later calls throw until the system reconnects and onServiceConnected runs again.
				mService = null;
			}
		};
		Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
		// When bindService returns false, onServiceConnected never runs, so the listener is told
		// here instead.
		if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable"));
	}

	/** Unbinds the service; the helper cannot be used afterwards. */
	public void dispose() {
		if (mConnection != null) {
			try {
				// unbindService throws IllegalArgumentException for a connection that is not
				// bound, and that case is ignored.
				mContext.unbindService(mConnection);
			} catch (IllegalArgumentException e) {
				// never bound
			}
		}
		mConnection = null;
		mService = null;
		mPurchaseListener = null;
		// Tasks already queued still run and post their answers; mService is null from here on, so
		// new calls fail in service().
		mWorker.shutdown();
	}

	/**
	 * Opens the store's buy screen for sku; its answer comes back through handleActivityResult with
	 * requestCode. A buy intent the service refuses reaches the listener at once. Throws
	 * IllegalStateException while another purchase is under way; that one keeps its listener.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		// Fetched before the busy check, so a helper that is not set up throws that error first.
		IInAppBillingService service = service();
		if (mPurchaseListener != null)
			throw new IllegalStateException("A purchase is under way");
		IabResult failure;
		try {
			// The empty string is the developer payload sent with the buy request.
			Bundle answer = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, "");
			int response = responseOf(answer);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent buyIntent = answer.getParcelable(BUY_INTENT);
				// Stored before the intent starts, so handleActivityResult can match its answer.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode,
						new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "No buy intent for " + sku);
		} catch (RemoteException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Buy intent failed: " + e);
		} catch (IntentSender.SendIntentException e) {
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Buy intent not sent: " + e);
		}
		// When startIntentSenderForResult throws, this undoes the assignment above so the next
		// purchase is not blocked.
		mPurchaseListener = null;
		listener.onIabPurchaseFinished(failure, null);
	}

	/** True when the result answers the purchase flow in progress; its listener then hears it. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// A result with another request code, or any result when no purchase is pending, is left
		// for other handlers.
		if (requestCode != mRequestCode || listener == null)
			return false;
		// Cleared before the listener runs, so the listener itself may start a new purchase
		// without hitting the busy check.
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		// A missing intent counts as a bad response; an intent without RESPONSE_CODE counts as OK,
		// through responseOf.
		int response = data == null ? IABHELPER_BAD_RESPONSE : responseOf(data.getExtras());
		String json = data == null ? null : data.getStringExtra(INAPP_PURCHASE_DATA);
		String signature = data == null ? null : data.getStringExtra(INAPP_DATA_SIGNATURE);
		// The checks run in this order, so RESULT_CANCELED is reported as IABHELPER_USER_CANCELLED
		// even when the response code is 0.
		if (resultCode == Activity.RESULT_CANCELED)
			result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled");
		else if (resultCode != Activity.RESULT_OK)
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Purchase result " + resultCode);
		else if (response != BILLING_RESPONSE_RESULT_OK)
			result = new IabResult(response, "Purchase failed");
		else if (json == null || signature == null)
			result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data");
		else {
			try {
				// Parsed before verifying, so a failed signature can still name the sku, and the
				// listener gets the purchase along with the failure code.
				purchase = new Purchase(json, signature);
				result = verify(json, signature) ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchased")
						: new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature check failed for "
								+ purchase.getSku());
			} catch (JSONException e) {
				// On a parse failure the purchase stays null.
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e);
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Owned purchases, and with querySkuDetails the details of moreSkus (at most 20 per call). */
	public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final IInAppBillingService service = service();
		// Copied, so later changes to the caller's list do not reach the worker task.
		final List<String> skus = moreSkus == null ? new ArrayList<String>() : new ArrayList<String>(moreSkus);
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result = queryPurchases(service, inventory);
				// Details are requested only after the owned purchases succeed. An empty sku list
				// skips the request, so querySkuDetails true with no skus returns only the
				// purchases.
				if (result.isSuccess() && querySkuDetails && !skus.isEmpty())
					result = querySkuDetails(service, skus, inventory);
				final IabResult answer = result;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The inventory is passed even on failure and may hold the owned purchases
						// read before a failed details request.
						listener.onQueryInventoryFinished(answer, inventory);
					}
				});
			}
		});
	}

	/**
	 * Owned purchases only, with no product details.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	/** Consumes the owned purchase of sku; throws IllegalStateException when none is owned. */
	public void consumeAsync(String sku, final OnConsumeFinishedListener listener) {
		final IInAppBillingService service = service();
		// This query runs on the calling thread, so the purchase token comes from the service's
		// current answer; a failed query or a missing sku throws instead of reaching the listener.
		Inventory owned = new Inventory();
		IabResult query = queryPurchases(service, owned);
		if (query.isFailure())
			throw new IllegalStateException(query.getMessage());
		final Purchase purchase = owned.getPurchase(sku);
		if (purchase == null)
			throw new IllegalStateException("Not owned: " + sku);
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				int response;
				try {
					// The token names the purchase to consume; the service's response code goes to
					// the listener unchanged.
					response = service.consumePurchase(API_VERSION, mContext.getPackageName(),
							purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, "Consumption of " + purchase.getSku());
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		});
	}

	private IInAppBillingService service() {
		IInAppBillingService service = mService;
		if (service == null)
			throw new IllegalStateException("In-app billing is not set up");
		return service;
	}

	/** Adds the owned purchases whose signature checks out; others are left out. */
	private IabResult queryPurchases(IInAppBillingService service, Inventory inventory) {
		// null asks for the first page; each answer may carry a token for the next one.
		String continuation = null;
		try {
			do {
				Bundle answer = service.getPurchases(API_VERSION, mContext.getPackageName(),
						ITEM_TYPE_INAPP, continuation);
				int response = responseOf(answer);
				if (response != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(response, "Owned purchases query failed");
				List<String> data = answer.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
				List<String> signatures = answer.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
				// data and signatures are parallel lists, so unequal sizes reject the whole
				// answer.
				if (data == null || signatures == null || data.size() != signatures.size())
					return new IabResult(IABHELPER_BAD_RESPONSE, "Bad owned purchases answer");
				for (int i = 0; i < data.size(); i++)
					if (verify(data.get(i), signatures.get(i)))
						inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
				// The loop ends when the token is null or empty. For example, if the first answer
				// carries a token and the second carries none, two pages are read.
				continuation = answer.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continuation));
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Owned purchases query failed: " + e);
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e);
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Owned purchases");
	}

	private IabResult querySkuDetails(IInAppBillingService service, List<String> skus, Inventory inventory) {
		Bundle ask = new Bundle();
		// Copied into a fresh ArrayList because the Bundle needs an ArrayList.
		ask.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(skus));
		try {
			Bundle answer = service.getSkuDetails(API_VERSION, mContext.getPackageName(),
					ITEM_TYPE_INAPP, ask);
			int response = responseOf(answer);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Product details query failed");
			List<String> details = answer.getStringArrayList(DETAILS_LIST);
			if (details == null)
				return new IabResult(IABHELPER_BAD_RESPONSE, "No product details");
			// One malformed entry fails the whole query, but the entries added before it stay in
			// the inventory.
			for (String json : details)
				inventory.addSkuDetails(new SkuDetails(json));
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Product details query failed: " + e);
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Bad product details: " + e);
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Product details");
	}

	/** The service's RESPONSE_CODE (an int or a long; left out means OK). */
	private static int responseOf(Bundle answer) {
		if (answer == null)
			return IABHELPER_BAD_RESPONSE;
		Object code = answer.get(RESPONSE_CODE);
		// For example, an answer with no RESPONSE_CODE gives 0, a long 3 gives 3, and a String
		// value gives IABHELPER_BAD_RESPONSE.
		if (code == null)
			return BILLING_RESPONSE_RESULT_OK;
		return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
	}

	/** True when signature is the SHA1withRSA signature of data under the public key. */
	private boolean verify(String data, String signature) {
		// An empty key or signature is refused before any crypto work.
		if (TextUtils.isEmpty(mPublicKey) || TextUtils.isEmpty(signature))
			return false;
		try {
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			// The signature covers the exact UTF-8 bytes of the JSON as received, so the string
			// must not be reformatted before the check.
			check.update(data.getBytes("UTF-8"));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// a bad key, base64 or signature refuses the purchase
			return false;
		}
	}
}
