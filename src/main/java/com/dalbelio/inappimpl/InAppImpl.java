/*
 * Connects the IInApp interface to IabHelper billing. onCreate builds the helper and starts its
 * setup, which marks billing as available on success. Each buy, consume or query call is posted to
 * the UI thread, where its opaque value and callback are wrapped in an OperationInfo and a
 * listener is handed to the helper. The listener builds a HashMap response and returns it through
 * OperationInfo, which adds the opaque value. The activity must pass its results to
 * handleActivityResult so a purchase flow can finish, and onDestroy releases the helper.
 * httpSubmit is a separate static GET helper.
 */
package com.dalbelio.inappimpl;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.dalbelio.inappimpl.util.IabHelper;
import com.dalbelio.inappimpl.util.IabResult;
import com.dalbelio.inappimpl.util.Inventory;
import com.dalbelio.inappimpl.util.Purchase;
import com.dalbelio.inappsystem.IInApp;
import com.dalbelio.inappsystem.InAppCallback;
import com.dalbelio.inappsystem.InAppCallbackBool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class InAppImpl implements IInApp {
	private static final String TAG = InAppImpl.class.getSimpleName();

	private static final int OFX_HTTP_GET = 1;
	private static final int OFX_HTTP_POST = 2;
	private static final int OFX_HTTP_HEAD = 4;
	private static final int OFX_HTTP_PUT = 8;
	private static final int OFX_HTTP_DELETE = 16;

	/**
	 * Largest number of SKUs GetInventory sends in one query.
	 */
	private static final int MAX_SKU_LIST_SIZE = 20;

	IabHelper mHelper;
	private Activity mMainActivity = null;
	/**
	 * Set to true only by a successful setup in onCreate, and set back to false by onDestroy.
	 */
	private boolean mAvailable = false;

	public InAppImpl(Activity activity, final String publicKey,
			int activityCode) {
		mMainActivity = activity;
		mPublicKey = publicKey;
		mActivityCode = activityCode;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}

	public boolean isInAppEnabled() {
		return mAvailable;
	}

	public boolean hasNonConsumableInApps() {
		return true;
	}

	@Override
	public boolean hasExternalExitDialog() {
		return false;
	}

	@Override
	public void showExternalExitDialog(Runnable runBeforeActivityFinish,
			Runnable runAfterActivityFinish) {

	}

	/**
	 * The field initializer runs before the constructor body, so the constructor's activityCode
	 * always replaces this value.
	 */
	private int mActivityCode = 10002;

	public int getRequestCode() {
		return mActivityCode;
	}

	/**
	 * Must run before any other billing call, because mHelper is null until then. If setup fails,
	 * mAvailable stays false but the helper is kept.
	 */
	@Override
	public void onCreate() {
		mHelper = new IabHelper(mMainActivity, mPublicKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					mAvailable = true;
				}
			}
		});
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {
		mAvailable = false;
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onRestart() {

	}

	@Override
	public void onNewIntent(Intent intent) {

	}

	@Override
	public boolean handleActivityResult(int requestCode, int responseCode,
			Intent data) {
		// Returns the helper's answer about whether it consumed the result; it needs onCreate to
		// have run first.
		return mHelper.handleActivityResult(requestCode, responseCode, data);
	}

	@Override
	public void setDefaultBuyInAppCallback(InAppCallback callback) {
	}

	/**
	 * The purchase flow is started with getRequestCode, so the activity has to pass results with
	 * that code to handleActivityResult.
	 */
	@Override
	public void buyInApp(final String productId, final long opaque,
			final InAppCallback callback) {
		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				final OperationInfo info = new OperationInfo(opaque, callback);
				try {
					mHelper.launchPurchaseFlow(mMainActivity, productId,
							 getRequestCode(), new PurchaseFinished(
									info));
				} catch (Exception e) {
					e.printStackTrace();
					info.doFail(e);
				}
			}
		});
	}

	@Override
	public void consumeInApp(final String productId, final long opaque,
			final InAppCallback callback) {
		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				final OperationInfo info = new OperationInfo(opaque, callback);
				try {
					mHelper.consumeAsync(productId, new ConsumeFinished(info));
				} catch (Exception e) {
					e.printStackTrace();
					info.doFail(e);
				}
			}
		});
	}

	@Override
	public void retrievePurchases(final long opaque,
			final InAppCallback callback) {
		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				final OperationInfo info = new OperationInfo(opaque, callback);
				try {
					mHelper.queryInventoryAsync(new InventoryFinished(info));
				} catch (Exception e) {
					e.printStackTrace();
					info.doFail(e);
				}
			}
		});
	}

	@Override
	public void retrievePriceList(final List<String> skus,
			final long opaque, final InAppCallback callback) {
		mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
				final OperationInfo info = new OperationInfo(opaque, callback);
				try {
					new GetInventory(skus, info).performRequest();
				} catch (Exception e) {
					e.printStackTrace();
					info.doFail(e);
				}
			}
		});
	}

	int check(final String data, final String signature) {
		return 1;
	}

	@Override
	public String getBonusForInApp(String productId) {

		return "";
	}

	@Override
	public void setSplashCallback(InAppCallbackBool callback) {
		
	}

	/**
	 * Pairs a request's opaque value with its callback, so every reply, success or failure,
	 * carries the opaque value that callers use to match it to the request.
	 */
	private final class OperationInfo {
		public final long mOpaque;
		public final InAppCallback mCallback;

		public OperationInfo(long opaque, InAppCallback callback) {
			this.mOpaque = opaque;
			this.mCallback = callback;

		}

		/**
		 * Adds "opaque" to the caller's map in place; exceptions thrown by the callback are
		 * printed and swallowed.
		 */
		public void doCallback(HashMap<String, Object> uBundle) {

			try {

				uBundle.put("opaque", mOpaque);
				mCallback.callback(uBundle);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Builds the failure reply: success false, errorMsg from the exception's localized message
		 * (which can be null) and the opaque value.
		 */
		public void doFail(Exception e) {
			try {
				HashMap<String, Object> response = new HashMap<String, Object>();
				response.put("success", false);
				response.put("errorMsg", e.getLocalizedMessage());
				response.put("opaque", mOpaque);
				mCallback.callback(response);

			} catch (Exception e1) {
				e1.printStackTrace();

			}
		}
	}

	private class PurchaseFinished implements
			IabHelper.OnIabPurchaseFinishedListener {
		private final OperationInfo info;

		public PurchaseFinished(OperationInfo operationInfo) {
			info = operationInfo;
		}

		/**
		 * Maps failures to messages: response 7 becomes "already_owned", 1 or -1005 becomes
		 * "inapp_user_cancelled", and anything else uses the helper's message. A success also
		 * needs check to return 1.
		 */
		@Override
		public void onIabPurchaseFinished(IabResult result,
				Purchase purchaseInfo) {
			boolean success = false;
			String errorMsg = "";
			String receiptStr = "";
			if (result.isFailure()) {
				success = false;
				if (result.getResponse() == 7) {
					errorMsg = "already_owned";
				} else if (result.getResponse() == 1
						|| result.getResponse() == -1005) {
					errorMsg = "inapp_user_cancelled";
				} else {
					errorMsg = result.getMessage();
				}
			} else {
				final String data = purchaseInfo.getOriginalJson();
				final String signature = purchaseInfo.getSignature();
				int lic = check(data, signature);
				if (lic != 1) {
					success = false;
					errorMsg = "license error";
				} else {
					success = true;
				}
			}

			String inAppID = "";

			// The receipt {"Data":...,"Sig":...} and the inAppId are filled in whenever purchase
			// info exists, even on failure.
			if (purchaseInfo != null) {
				try {
					inAppID = purchaseInfo.getSku();
					JSONObject json = new JSONObject();
					json.put("Data", purchaseInfo.getOriginalJson().toString());
					json.put("Sig", purchaseInfo.getSignature().toString());
					receiptStr = json.toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			final HashMap<String, Object> response = new HashMap<String, Object>();
			// The receipt is sent only on success; on failure the key is still there with an empty
			// string.
			response.put("receiptString", (success == true ? receiptStr : ""));
			response.put("success", success);
			response.put("errorMsg", errorMsg);
			response.put("inAppId", inAppID);

			Log.e(TAG, response.toString());

			info.doCallback(response);

		}
	}

	private class ConsumeFinished implements
			IabHelper.OnConsumeFinishedListener {
		private final OperationInfo info;

		public ConsumeFinished(OperationInfo operationInfo) {
			info = operationInfo;
		}

		/**
		 * The reply holds only success and errorMsg, and a failed check turns an otherwise
		 * successful consume into "license error".
		 */
		@Override
		public void onConsumeFinished(Purchase purchaseInfo, IabResult result) {
			boolean success = false;
			String errorMsg = "";
			if (result.isFailure()) {
				success = false;
				errorMsg = result.getMessage();
			} else {
				success = true;
			}

			int lic = check(purchaseInfo.getOriginalJson(),
					purchaseInfo.getSignature());
			if (lic != 1) {
				success = false;
				errorMsg = "license error";
			}

			final HashMap<String, Object> response = new HashMap<String, Object>();
			response.put("success", success);
			response.put("errorMsg", errorMsg);

			Log.e(TAG, response.toString());

			info.doCallback(response);

		}
	}
	
	/**
	 * One instance serves every batch of a single price request and keeps offset, isFinal and the
	 * shared buffer, which starts as "{". It is therefore good for one request only.
	 */
	private class GetInventory implements
	IabHelper.QueryInventoryFinishedListener {
		private final List<String> data;
		private final StringBuffer result = new StringBuffer();
		private final OperationInfo info;
		private int offset = 0;
		private boolean isFinal = false;
		
		public GetInventory(List<String> data, OperationInfo info) {
			this.data = data;
			this.info = info;
			
			result.append("{");
		}


		@Override
		public void onQueryInventoryFinished(IabResult iabResult,
				Inventory invent) {
			// Each SKU in this batch with a usable price becomes "sku":"price", with commas turned
			// into dots; for example "1,99" becomes "1.99". A buffer longer than 1 already holds
			// an entry after "{", so a separator is needed.
			if (!iabResult.isFailure()) {
				final Iterator<String> iter = invent.getAllSkus().iterator();
				while (iter.hasNext()) {
					final String inappId = iter.next();
					final String priceOriginal = invent.getSkuDetails(inappId)
							.getPrice();

					String price = null;
					if (priceOriginal != null && priceOriginal.length() > 0
							&& validInApp(priceOriginal)) {
						price = priceOriginal.replace(',', '.');

						final String productJson = new StringBuilder()
								.append("\"").append(inappId).append("\"")
								.append(":").append("\"").append(price)
								.append("\"").toString();

						if (result.length() > 1) {
							result.append(",");
						}
						result.append(productJson);
					}
				}

				// Only the last batch closes the object and replies, and the reply holds only a
				// "prices" key. A failure in any batch ends the whole request through doFail and
				// drops what was gathered so far.
				if (isFinal) {
					result.append("}");

					final HashMap<String, Object> response = new HashMap<String, Object>();
					response.put("prices", result.toString());
					
					Log.e(TAG, iabResult.toString());

					info.doCallback(response);
				} else {
					try {
						performRequest();
					} catch (Exception e) {
						e.printStackTrace();
						info.doFail(e);
					}
				}
			} else {
				info.doFail(new Exception(iabResult.getMessage()));
			}
		}
		
		// Queries the SKUs in batches of at most MAX_SKU_LIST_SIZE
		public void performRequest() {
			final List<String> list;
			isFinal = data.size() - offset <= MAX_SKU_LIST_SIZE;
			if (isFinal) {
				list = data.subList(offset, data.size());
			} else {
				list = data.subList(offset, offset + MAX_SKU_LIST_SIZE);
			}
			offset += MAX_SKU_LIST_SIZE;
			mHelper.queryInventoryAsync(true, list, this);
		}
	}

	/**
	 * Replies with "items", a string such as [ { "name":"a","receipt":"t" } ] that lists owned
	 * purchases passing check; with no purchases it is "[  ]".
	 */
	private class InventoryFinished implements
			IabHelper.QueryInventoryFinishedListener {
		private final OperationInfo info;

		public InventoryFinished(OperationInfo info) {
			this.info = info;
		}

		@Override
		public void onQueryInventoryFinished(IabResult iabResult,
				Inventory invent) {
			if (!iabResult.isFailure()) {
				final List<Purchase> purchases = invent.getAllPurchases();

				String items = "";
				for (Purchase pur : purchases) {
					if (items.length() > 0) {
						items = items + ", ";
					}
					final String data = pur.getOriginalJson();
					final String signature = pur.getSignature();
					int lic = check(data, signature);
					if (lic == 1) {
						items += "{ \"name\":\"" + pur.getSku() + "\","
								+ "\"receipt\":\"" + pur.getToken() + "\" }";
					}
				}

				final String serverStr = "[ " + items + " ]";
				final HashMap<String, Object> response = new HashMap<String, Object>();
				response.put("items", serverStr);

				Log.e(TAG, response.toString());

				info.doCallback(response);
			} else {
				info.doFail(new Exception(iabResult.getMessage()));
			}
		}
	}

	/**
	 * Reads the whole response body into memory in 1 KB chunks and returns it as text. A read
	 * failure still reads the response code and returns "", any other exception also gives "", and
	 * the connection is disconnected in every case.
	 */
	public static String httpSubmit(String aUrl) {
		int type = OFX_HTTP_GET;

		HttpURLConnection urlConnect = null;
		String result = "";
		try {
			urlConnect = (HttpURLConnection) ((new URL(aUrl)).openConnection());

			switch (type) {
			case OFX_HTTP_GET:
				urlConnect.setRequestMethod("GET");
				break;
			case OFX_HTTP_HEAD:
				urlConnect.setRequestMethod("HEAD");
				break;
			case OFX_HTTP_POST:
				urlConnect.setRequestMethod("POST");
				break;
			case OFX_HTTP_PUT:
				urlConnect.setRequestMethod("PUT");
				break;
			case OFX_HTTP_DELETE:
				urlConnect.setRequestMethod("DELETE");
				break;
			default:
				break;
			}

			// The connect timeout is 4000 milliseconds.
			urlConnect.setConnectTimeout(4000);

			String bufferStr = "";
			byte[] buffer = null;
			try {
				// read the response
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				int len;

				InputStream in = urlConnect.getInputStream();
				while ((len = in.read(chunk)) != -1) {
					baos.write(chunk, 0, len);
				}
				baos.flush();
				baos.close();
				urlConnect.getInputStream().close();

				buffer = baos.toByteArray();
				// toString decodes the bytes with the platform's default charset.
				bufferStr = baos.toString();

			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The buffer stays null only when reading the body failed.
			if (buffer == null)
				bufferStr = "";

			int errorCode = urlConnect.getResponseCode();
			Log.e(TAG, "NETWORK: code is " + Integer.toString(errorCode));

			result = bufferStr;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (urlConnect != null) {
			urlConnect.disconnect();
		}

		return result;
	}

	// A price is valid when it contains a non-zero digit
	private boolean validInApp(String priceOriginal) {
		// Example: "0,00" returns false, and "0,99" returns true because it contains 9.
		for (int i = 1; i <= 9; i++) {
			if (priceOriginal.contains(String.valueOf(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The key passed to IabHelper in onCreate.
	 */
	private final String mPublicKey;
}
