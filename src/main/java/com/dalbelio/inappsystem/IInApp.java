/*
 * Declares what the engine calls on an in-app purchase module: the activity's lifecycle and
 * intents, plus requests whose answers come back on a callback instead of a return value.
 */
package com.dalbelio.inappsystem;

import android.content.Intent;

import java.util.List;

/**
 * An in-app purchase module as the engine holds it: activity events, buying, consuming, owned
 * purchases and prices. Answers reach the engine through the callback handed in with each call.
 */
public interface IInApp {
	/**
	 * Pairs with showExternalExitDialog: the engine can first ask whether the module has its own
	 * exit dialog, then ask it to show one.
	 */
	boolean hasExternalExitDialog();

	void showExternalExitDialog(Runnable runBeforeActivityFinish, Runnable runAfterActivityFinish);

	void onCreate();

	void onStop();

	void onDestroy();

	void onPause();

	void onResume();

	void onRestart();

	void onNewIntent(Intent intent);

	/** True when the result belonged to this module. */
	boolean handleActivityResult(int requestCode, int responseCode, Intent data);

	void setDefaultBuyInAppCallback(InAppCallback callback);

	void buyInApp(String productId, long opaque, InAppCallback callback);

	void consumeInApp(String productId, long opaque, InAppCallback callback);

	void retrievePurchases(long opaque, InAppCallback callback);

	void retrievePriceList(List<String> skus, long opaque, InAppCallback callback);

	String getBonusForInApp(String productId);

	void setSplashCallback(InAppCallbackBool callback);
}
