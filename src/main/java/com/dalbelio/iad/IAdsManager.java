/*
 * Contract of the ads manager. GameService calls init once, then passes the activity's lifecycle
 * and BACK key on to it.
 */
package com.dalbelio.iad;

import android.app.Activity;

import java.util.Map;

/**
 * The game's ads: ad ids name an ad network, and "all" asks each of them. init takes the network
 * keys and the callbacks by event code (1 bonus check, 2 music settings update, 3 ad finished, 4
 * music off); the adapters report through notify.
 */
public interface IAdsManager {
	void init(Activity activity, Map<String, String> resources, Map<Integer, IAdsManagerCallback> callbacks);

	void notify(int event, String data);

	boolean hasInterstitial(String id);

	void showInterstitial(String id, String event);

	boolean hasVideo(String id);

	void showVideo(String id, String event);

	boolean hasOffer(String id);

	void showOffer(String id, String event);

	int getPoints(String id, String type);

	void spendPoints(String id, String type);

	/** True when an ad consumed BACK. */
	boolean onBackPressed();

	/**
	 * GameService calls these from the matching activity callbacks of the same names.
	 */
	void onStart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

	void showDebug();
}
