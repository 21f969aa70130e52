/*
 * Builds and wires the game's modules in its constructor: a screen-off and user-present receiver,
 * the Facebook module, game services, in-app billing, metrica and ads. Each module gets the
 * activity and its keys from string resources. After that, the activity forwards lifecycle calls,
 * activity results, intents and input here, and each method passes them to the modules that need
 * them. Module callbacks and touch, key and memory events reach the engine through static native
 * methods, so the native library must be loaded before any of them run.
 */
package com.dalbelio.doodleeverything;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalbelio.Metrica.YandexMetricaImpl;
import com.dalbelio.ads.AdManager;
import com.dalbelio.downloaderresources.IDownloaderResources;
import com.dalbelio.facebook.FacebookImpl;
import com.dalbelio.gamesocialnetworkeverything.GSNEverything;
import com.dalbelio.gamesocialnetworkeverything.IGSNCallback;
import com.dalbelio.gamesocialnetworkimpl.GSNImpl;
import com.dalbelio.iad.IAdsManager;
import com.dalbelio.iad.IAdsManagerCallback;
import com.dalbelio.inappimpl.InAppImpl;
import com.dalbelio.inappsystem.IInApp;
import com.dalbelio.inappsystem.InAppCallback;
import com.dalbelio.socialnetwork.ISocialNetworkCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * The hub GameActivity creates: it creates the modules, passes the activity's events to them and
 * sends what the engine must hear to the engine through its natives.
 */
public class GameService {
	private final GameActivity activity;
	/**
	 * Registered in the constructor and unregistered in onDestroy. It is not final because
	 * onDestroy sets it to null, and the null check there stops a second onDestroy from
	 * unregistering it twice.
	 */
	private GameUnlockReceiver unlockReceiver = new GameUnlockReceiver();
	private final FacebookImpl facebook = new FacebookImpl();
	/**
	 * Read once in the constructor; it is null when the resource is missing and is passed on every
	 * onResume.
	 */
	private final String facebookAppId;
	private final GSNEverything gsn;
	/** The engine hands this in, through JNI, with its game-services calls; it passes the result on to the engine. */
	private final IGSNCallback gsnCallback = new IGSNCallback() {
		@Override
		public void callback(boolean result) {
			nativeGSNCallback(result);
		}
	};
	private final IInApp inApp;
	/** The engine hands this in, through JNI, with each in-app call; it passes the answers on to the engine. */
	private final InAppCallback inAppCallback = new InAppCallback() {
		@Override
		public void callback(HashMap<String, Object> bundle) {
			nativeInAppCallback(bundle);
		}
	};
	private final YandexMetricaImpl metrica = new YandexMetricaImpl();
	private final IAdsManager adManager;

	/**
	 * pointerId is the pointer's stable id, not its index in the event, so the engine can follow a
	 * finger across events.
	 */
	private static native void nativeOnTouch(int action, int pointerId, float x, float y);

	/**
	 * The engine's answer decides whether the key counts as handled.
	 */
	private static native boolean nativeOnKeyDown(int keyCode);

	private static native void nativeOnTrimMemory(int level);

	/** callback: the name FacebookImpl gives the callback (connectFacebookCallback, ...). */
	private static native void nativeFacebookCallback(String callback, HashMap<String, Object> data);

	/** Whether a game-services sign-in (connect, or a screen that needed one) succeeded. */
	private static native void nativeGSNCallback(boolean result);

	/** The answer of an in-app call (buy, consume, owned purchases, price list), with its opaque. */
	private static native void nativeInAppCallback(HashMap<String, Object> data);

	/** An ad event (1 bonus check, 2 music settings update, 3 ad finished, 4 music off) and its data. */
	private static native void nativeOnAdEvent(int event, String data);

	public GameService(GameActivity activity, IDownloaderResources extendedResources) {
		this.activity = activity;

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		activity.registerReceiver(unlockReceiver, filter);

		facebookAppId = Game.getGameResource().getString("facebook_app_id", null);
		HashMap<String, Object> facebookArgs = new HashMap<String, Object>();
		facebookArgs.put("mActivity", activity);
		// Each callback captures its own name. That name is both its key in the argument map and
		// the first argument of nativeFacebookCallback, so the engine can tell which request
		// answered.
		for (final String callback : new String[] { "connectFacebookCallback", "checkLikeFacebookCallback", "shareFacebookCallback" })
			facebookArgs.put(callback, new ISocialNetworkCallback() {
				@Override
				public void callback(HashMap<String, Object> data) {
					nativeFacebookCallback(callback, data);
				}
			});
		facebook.createImpl(facebookArgs);

		gsn = new GSNImpl();
		HashMap<String, Object> gsnParam = new HashMap<String, Object>();
		gsnParam.put("mMainActivity", activity);
		gsnParam.put("mAchievements", gsnIds("gsn_achievements"));
		gsnParam.put("mLeaderboard", gsnIds("gsn_leaderboards"));
		// getBoolean throws Resources.NotFoundException when gsn_auto_connect is missing, so the
		// resource is required for GameService to be built at all.
		gsnParam.put("mAutoConnect", Game.getGameResource().getBoolean("gsn_auto_connect"));
		gsn.createImpl(gsnParam);

		// When inapp_public_key is missing, an empty key is passed on.
		inApp = new InAppImpl(activity, Game.getGameResource().getString("inapp_public_key", ""), 10002);
		inApp.onCreate();

		HashMap<String, Object> metricaConfig = new HashMap<String, Object>();
		metricaConfig.put("applicationID", Game.getGameResource().getString("metricaApplicationID", null));
		metricaConfig.put("Context", activity);
		metrica.init(metricaConfig);

		adManager = new AdManager();
		Map<String, String> adKeys = new HashMap<String, String>();
		// Keys with no matching resource are still put in the map, with null as their value.
		for (String key : new String[] { "appodeal_id", "nativex_app_id", "adgatemedia_userName", "adgatemedia_vcCode" })
			adKeys.put(key, Game.getGameResource().getString(key, null));
		Map<Integer, IAdsManagerCallback> adCallbacks = new HashMap<Integer, IAdsManagerCallback>();
		// Codes 1 to 4 each get their own callback. Each captures a final copy of the code because
		// the loop variable cannot be captured.
		for (int i = 1; i <= 4; i++) {
			final int event = i;
			adCallbacks.put(event, new IAdsManagerCallback() {
				@Override
				public void callback(String data) {
					nativeOnAdEvent(event, data);
				}
			});
		}
		adManager.init(activity, adKeys, adCallbacks);
	}

	/** A setting "name=id,name=id": the engine's names to the game services' ids. */
	private static HashMap<String, String> gsnIds(String setting) {
		HashMap<String, String> ids = new HashMap<String, String>();
		// For example, "win=a1, top = b2" gives win to a1 and top to b2. A missing setting splits
		// "" into one empty piece, which has no "=" and is skipped, so the map is empty. The limit
		// of 2 keeps any later "=" inside the id.
		for (String pair : Game.getGameResource().getString(setting, "").split(",")) {
			String[] nameId = pair.split("=", 2);
			if (nameId.length == 2)
				ids.put(nameId[0].trim(), nameId[1].trim());
		}
		return ids;
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// The result goes to all three modules whatever its requestCode.
		facebook.onActivityResult(requestCode, resultCode, data);
		gsn.onActivityResult(requestCode, resultCode, data);
		inApp.handleActivityResult(requestCode, resultCode, data);
	}

	public void onDestroy() {
		gsn.onDestroy();
		adManager.onDestroy();
		// A second onDestroy finds the receiver already null and skips unregistering it.
		if (unlockReceiver != null)
			activity.unregisterReceiver(unlockReceiver);
		unlockReceiver = null;
		inApp.onDestroy();
	}

	/** True when an ad or the engine consumed the key; BACK is offered to the ads first. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Thanks to short-circuit evaluation, adManager.onBackPressed runs only for BACK; when it
		// returns false, BACK still reaches the engine.
		if (keyCode == KeyEvent.KEYCODE_BACK && adManager.onBackPressed())
			return true;
		return nativeOnKeyDown(keyCode);
	}

	public void onNewIntent(Intent intent) {
		inApp.onNewIntent(intent);
	}

	public void onPause() {
		gsn.onPause();
		inApp.onPause();
		metrica.onPause(activity);
		adManager.onPause();
	}

	public void onRestart() {
		inApp.onRestart();
	}

	public void onResume() {
		facebook.onResume(facebookAppId);
		gsn.onResume(activity);
		inApp.onResume();
		metrica.onResume(activity);
		adManager.onResume();
	}

	public void onSaveInstanceState(Bundle outState) {
		facebook.onSaveInstanceState(outState);
	}

	public void onStart() {
		facebook.onStart();
		gsn.onStart(activity);
		adManager.onStart();
	}

	public void onStop() {
		facebook.onStop();
		inApp.onStop();
		metrica.onStop(activity);
		adManager.onStop();
	}

	/** Each pointer of a move, or the pointer that went down or up, reaches the engine. */
	public boolean onTouch(MotionEvent event) {
		int action = event.getActionMasked();
		// A move event carries the current positions of every pointer, so all of them are sent.
		// Other actions change only the pointer at the action index. For example, a second finger
		// going down gives ACTION_POINTER_DOWN with index 1, and only that pointer's id and
		// position are sent.
		if (action == MotionEvent.ACTION_MOVE) {
			for (int i = 0; i < event.getPointerCount(); i++)
				nativeOnTouch(action, event.getPointerId(i), event.getX(i), event.getY(i));
		} else {
			int index = event.getActionIndex();
			nativeOnTouch(action, event.getPointerId(index), event.getX(index), event.getY(index));
		}
		// Always true, so the view keeps receiving the rest of the gesture.
		return true;
	}

	public void onTrimMemory(int level) {
		nativeOnTrimMemory(level);
	}
}
