/*
 * Drives InAppImpl through a started GameActivity under Robolectric. A shadowed GameService
 * catches every answer the module sends to the engine in place of the native call. start binds an
 * anonymous InAppBillingServiceStandIn, or none, to the billing bind intent before the activity is
 * built, then takes the module and the engine callback out of GameService by reflection. useKey
 * sets the module up again with a test RSA key, so purchases the store signs with that key pass
 * the check. Each test issues calls with an opaque number, then answer polls the main looper until
 * the shadow has recorded a reply, and the test checks that reply carries the opaque.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.dalbelio.inappimpl.InAppImpl;
import com.dalbelio.inappsystem.InAppCallback;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InAppTest.ShadowGameService.class)
public class InAppTest {
	/** The engine: keeps the in-app answers it hears. */
	@Implements(GameService.class)
	public static class ShadowGameService {
		/**
		 * Static because the shadowed native method is static; the test's got field aliases this
		 * list and start clears it, so answers from one test never reach the next.
		 */
		static final List<HashMap<String, Object>> got = new ArrayList<>();

		/**
		 * Replaces the native method, so answers pile up in arrival order and answer() takes them
		 * oldest first.
		 */
		@Implementation
		protected static void nativeInAppCallback(HashMap<String, Object> data) {
			got.add(data);
		}
	}

	private final List<HashMap<String, Object>> got = ShadowGameService.got;
	/** The callback the engine hands in with its calls. */
	private InAppCallback engine;
	/**
	 * Bound only when start is called with true; tests that call start(false) must not touch it,
	 * since it stays unset.
	 */
	private InAppBillingServiceStandIn store;
	private GameActivity activity;
	private InAppImpl inApp;
	/**
	 * The intent the last buy passed to onActivityResult, kept so a test can compare the receipt
	 * with the exact purchase data and signature extras the store produced.
	 */
	private Intent paid;
	/** Set by a test: the store answers its owned purchases query with SERVICE_UNAVAILABLE. */
	private boolean offline;

	/** Starts the game, with the stand-in store bound when withStore. */
	private void start(boolean withStore) {
		if (withStore) {
			// An anonymous subclass reads the offline flag on every getPurchases call, so a test
			// can switch the answer to a failure after setup without binding again.
			store = new InAppBillingServiceStandIn(RuntimeEnvironment.getApplication()) {
				@Override
				public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
					if (!offline)
						return super.getPurchases(apiVersion, packageName, type, token);
					Bundle down = new Bundle();
					down.putInt("RESPONSE_CODE", 2);
					return down;
				}
			};
			// The registration must come before buildActivity, because the module binds during
			// activity setup; Robolectric hands this store to any bindService whose intent matches
			// this action and package.
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName("com.android.vending", "Billing"), store);
		}
		got.clear();
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Runs queued main-looper work, such as the service connection callback, so the module has
		// finished setup before isInAppEnabled is asserted.
		shadowOf(Looper.getMainLooper()).idle();
		Object service = ReflectionHelpers.getField(activity, "gameService");
		inApp = ReflectionHelpers.getField(service, "inApp");
		engine = ReflectionHelpers.getField(service, "inAppCallback");
		// Passing tests show the module is enabled exactly when start bound a store.
		assertEquals(withStore, inApp.isInAppEnabled());
	}

	/** The shipped key is empty: a test plants its own and sets the module up again. */
	private void useKey(KeyPair key) {
		// The module is destroyed and created again around the field write, so its setup runs
		// after mPublicKey holds the test key, given as Base64 of the encoded public key without
		// line breaks.
		inApp.onDestroy();
		ReflectionHelpers.setField(inApp, "mPublicKey", Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP));
		inApp.onCreate();
		// Lets the new setup finish on the main looper before the test issues calls.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private HashMap<String, Object> answer() throws InterruptedException {
		// Polls up to 500 times with a 10 ms sleep, about five seconds in all, because some
		// answers arrive after background work; the loop stops at the first recorded answer.
		for (int i = 0; i < 500 && got.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse("no answer", got.isEmpty());
		// Removes the oldest answer, so successive calls read answers in the order the module sent
		// them.
		return got.remove(0);
	}

	private void assertFailed(long opaque) throws InterruptedException {
		HashMap<String, Object> failed = answer();
		// The opaque comes back as a Long, so comparing it with the boxed long parameter matches;
		// an int literal would not.
		assertEquals(false, failed.get("success"));
		assertEquals(opaque, failed.get("opaque"));
	}

	/** Buys sku; the store answers paid (signed with signer) or, with no signer, unpaid. */
	private HashMap<String, Object> buy(String sku, KeyPair signer) throws Exception {
		// Every buy passes opaque 5, so its answer carries 5L; the result then reaches the module
		// through the activity's onActivityResult with request code 10002.
		inApp.buyInApp(sku, 5, engine);
		// With no signer the store gives an unpaid intent and the result code is RESULT_CANCELED;
		// with a signer it gives a paid intent signed with that private key.
		paid = signer == null ? store.unpaid() : store.pay(sku, signer.getPrivate());
		activity.onActivityResult(10002, signer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, paid);
		return answer();
	}

	private static KeyPair newKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// 1024-bit RSA keeps key generation quick; tests make fresh pairs whenever they need a key
		// that does not match.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	@Test
	public void withoutBillingServiceSetupFailsAndCallsAnswerFailure() throws Exception {
		start(false);
		// With no bound store each call answers with success false and its own opaque, in the
		// order the calls were made.
		inApp.buyInApp("gem", 5, engine);
		assertFailed(5);
		inApp.retrievePurchases(6, engine);
		assertFailed(6);
		inApp.retrievePriceList(Collections.singletonList("gem"), 7, engine);
		assertFailed(7);
	}

	@Test
	public void queriesAnswerFailureWhenTheStoreFails() throws Exception {
		start(true);
		store.addProduct("gem", "$0.99");
		// Set only after start, so setup succeeds and only the later queries meet the failing
		// store.
		offline = true;
		inApp.retrievePurchases(6, engine);
		assertFailed(6);
		inApp.retrievePriceList(Collections.singletonList("gem"), 7, engine);
		assertFailed(7);
	}

	@Test
	public void priceListStoppedBetweenBatchesAnswersFailure() throws Exception {
		start(true);
		// Twenty-one skus, one more than a batch of twenty, so a second batch is needed; onDestroy
		// right after the call must still yield a failure answer for opaque 8.
		List<String> skus = new ArrayList<>();
		for (int i = 0; i < 21; i++)
			skus.add("p" + i);
		inApp.retrievePriceList(skus, 8, engine);
		inApp.onDestroy();
		assertFailed(8);
	}

	@Test
	public void purchaseStartedWhileAnotherIsUnderWayFailsAndFirstKeepsItsAnswer() throws Exception {
		start(true);
		KeyPair key = newKey();
		useKey(key);
		store.addProduct("gem", "$0.99");
		store.addProduct("coin", "$0.99");
		inApp.buyInApp("gem", 51, engine);
		// The second purchase is refused while the first still waits for its result, so the
		// refusal with opaque 52 is the first answer to arrive.
		inApp.buyInApp("coin", 52, engine);
		HashMap<String, Object> refused = answer();
		assertEquals(52L, refused.get("opaque"));
		assertEquals(false, refused.get("success"));
		// Paying for the first sku after the refusal shows the refusal left the purchase under way
		// intact.
		activity.onActivityResult(10002, Activity.RESULT_OK, store.pay("gem", key.getPrivate()));
		HashMap<String, Object> bought = answer();
		assertEquals(51L, bought.get("opaque"));
		assertEquals("gem", bought.get("inAppId"));
		assertEquals(true, bought.get("success"));
	}

	@Test
	public void buyAnswersCancelledUnlessPaidAndRefusesBadSignatures() throws Exception {
		start(true);
		KeyPair key = newKey();
		for (String sku : new String[] {"gem", "coin", "star"})
			store.addProduct(sku, "$0.99");
		assertEquals("inapp_user_cancelled", buy("gem", null).get("errorMsg"));
		// the shipped empty key refuses even a purchase the store signed
		assertTrue(((String) buy("coin", key).get("errorMsg")).startsWith("Signature check failed"));
		useKey(key);
		// Signed with a fresh key that is not the planted one, so the check fails and the receipt
		// string is empty.
		HashMap<String, Object> other = buy("star", newKey());
		assertTrue(((String) other.get("errorMsg")).startsWith("Signature check failed"));
		assertEquals("", other.get("receiptString"));

		// With the matching key, the receipt string is JSON whose Data and Sig equal the purchase
		// data and signature extras of the paid intent.
		HashMap<String, Object> done = buy("gem", key);
		assertEquals(true, done.get("success"));
		assertEquals("gem", done.get("inAppId"));
		assertEquals(5L, done.get("opaque"));
		JSONObject receipt = new JSONObject((String) done.get("receiptString"));
		assertEquals(paid.getStringExtra("INAPP_PURCHASE_DATA"), receipt.getString("Data"));
		assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), receipt.getString("Sig"));
	}

	@Test
	public void ownedPurchasesAreListedAndConsumedOnce() throws Exception {
		start(true);
		KeyPair key = newKey();
		useKey(key);
		// pay without a buy still makes a sku owned; forged is signed with an unrelated key, so
		// only gem survives the signature check in the listing.
		store.pay("gem", key.getPrivate());
		store.pay("forged", newKey().getPrivate());
		inApp.retrievePurchases(5, engine);
		JSONArray items = new JSONArray((String) answer().get("items"));
		assertEquals(1, items.length());
		assertEquals("gem", items.getJSONObject(0).getString("name"));
		assertEquals("token.gem.0", items.getJSONObject(0).getString("receipt"));

		// A second consume of the same sku fails after the first one succeeds, and a later listing
		// is empty.
		inApp.consumeInApp("gem", 5, engine);
		assertEquals(true, answer().get("success"));
		inApp.consumeInApp("gem", 5, engine);
		assertEquals(false, answer().get("success"));
		inApp.retrievePurchases(5, engine);
		assertEquals(0, new JSONArray((String) answer().get("items")).length());
	}

	@Test
	public void priceListAsksInBatchesOfTwentyAndAnswersOneObject() throws Exception {
		start(true);
		List<String> skus = new ArrayList<>();
		for (int i = 0; i < 25; i++) {
			skus.add("p" + i);
			// Prices use a comma decimal and p3 is priced at zero; 25 skus need two batches, 20
			// then 5, yet a single answer holds all the prices keyed by sku.
			store.addProduct("p" + i, i == 3 ? "0,00 €" : i + ",49 €");
		}
		inApp.retrievePriceList(skus, 5, engine);
		JSONObject prices = new JSONObject((String) answer().get("prices"));
		// 24 entries because p3's zero price is left out; prices come back with a dot, so 24,49 €
		// reads 24.49 €.
		assertEquals(24, prices.length());
		assertEquals("24.49 €", prices.getString("p24"));
		assertFalse(prices.has("p3"));
	}

	@Test
	public void httpSubmitReturnsBodyOfGet() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The handler echoes the method and request URI as the body, so the assertion shows
			// httpSubmit sent a GET with path and query intact and returned the body as a string.
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI()).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			assertEquals("GET /check?id=1",
					InAppImpl.httpSubmit("http://127.0.0.1:" + server.getAddress().getPort() + "/check?id=1"));
		} finally {
			// Stopping in finally frees the server even when the assertion fails.
			server.stop(0);
		}
	}
}
