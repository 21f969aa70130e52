package com.dalbelio.doodleeverything;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalbelio.Metrica.YandexMetricaImpl;
import com.dalbelio.downloaderresources.IDownloaderResources;

import java.util.HashMap;

/**
 * The hub GameActivity creates: it creates the modules, passes the activity's events to them and
 * sends what the engine must hear to the engine through its natives.
 */
public class GameService {
	private final GameActivity activity;
	private GameUnlockReceiver unlockReceiver = new GameUnlockReceiver();
	private final YandexMetricaImpl metrica = new YandexMetricaImpl();

	private static native void nativeOnTouch(int action, int pointerId, float x, float y);

	private static native boolean nativeOnKeyDown(int keyCode);

	private static native void nativeOnTrimMemory(int level);

	public GameService(GameActivity activity, IDownloaderResources extendedResources) {
		this.activity = activity;

		HashMap<String, Object> metricaConfig = new HashMap<String, Object>();
		metricaConfig.put("applicationID", Game.getGameResource().getString("metricaApplicationID", null));
		metricaConfig.put("Context", activity);
		metrica.init(metricaConfig);

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		activity.registerReceiver(unlockReceiver, filter);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public void onDestroy() {
		if (unlockReceiver != null)
			activity.unregisterReceiver(unlockReceiver);
		unlockReceiver = null;
	}

	/** True when the engine consumed the key. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return nativeOnKeyDown(keyCode);
	}

	public void onNewIntent(Intent intent) {
	}

	public void onPause() {
		metrica.onPause(activity);
	}

	public void onRestart() {
	}

	public void onResume() {
		metrica.onResume(activity);
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onStart() {
	}

	public void onStop() {
		metrica.onStop(activity);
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
