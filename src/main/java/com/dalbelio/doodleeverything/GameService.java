package com.dalbelio.doodleeverything;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalbelio.ads.AdManager;
import com.dalbelio.downloaderresources.IDownloaderResources;
import com.dalbelio.iad.IAdsManager;
import com.dalbelio.iad.IAdsManagerCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * The hub GameActivity creates: it creates the modules, passes the activity's events to them and
 * sends what the engine must hear to the engine through its natives.
 */
public class GameService {
	private final GameActivity activity;
	private GameUnlockReceiver unlockReceiver = new GameUnlockReceiver();
	private final IAdsManager adManager;

	private static native void nativeOnTouch(int action, int pointerId, float x, float y);

	private static native boolean nativeOnKeyDown(int keyCode);

	private static native void nativeOnTrimMemory(int level);

	/** An ad event (1 bonus check, 2 music settings update, 3 ad finished, 4 music off) and its data. */
	private static native void nativeOnAdEvent(int event, String data);

	public GameService(GameActivity activity, IDownloaderResources extendedResources) {
		this.activity = activity;

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		activity.registerReceiver(unlockReceiver, filter);

		adManager = new AdManager();
		Map<String, String> adKeys = new HashMap<String, String>();
		for (String key : new String[] { "appodeal_id", "nativex_app_id", "adgatemedia_userName", "adgatemedia_vcCode" })
			adKeys.put(key, Game.getGameResource().getString(key, null));
		Map<Integer, IAdsManagerCallback> adCallbacks = new HashMap<Integer, IAdsManagerCallback>();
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

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public void onDestroy() {
		adManager.onDestroy();
		if (unlockReceiver != null)
			activity.unregisterReceiver(unlockReceiver);
		unlockReceiver = null;
	}

	/** True when an ad or the engine consumed the key; BACK is offered to the ads first. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && adManager.onBackPressed())
			return true;
		return nativeOnKeyDown(keyCode);
	}

	public void onNewIntent(Intent intent) {
	}

	public void onPause() {
		adManager.onPause();
	}

	public void onRestart() {
	}

	public void onResume() {
		adManager.onResume();
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onStart() {
		adManager.onStart();
	}

	public void onStop() {
		adManager.onStop();
	}

	/** Each pointer of a move, or the pointer that went down or up, reaches the engine. */
	public boolean onTouch(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			for (int i = 0; i < event.getPointerCount(); i++)
				nativeOnTouch(action, event.getPointerId(i), event.getX(i), event.getY(i));
		} else {
			int index = event.getActionIndex();
			nativeOnTouch(action, event.getPointerId(index), event.getX(index), event.getY(index));
		}
		return true;
	}

	public void onTrimMemory(int level) {
		nativeOnTrimMemory(level);
	}
}
