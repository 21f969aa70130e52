package com.dalbelio.doodleeverything;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalbelio.downloaderresources.IDownloaderResources;
import com.dalbelio.inappimpl.InAppImpl;
import com.dalbelio.inappsystem.IInApp;

/**
 * The hub GameActivity creates: it creates the modules, passes the activity's events to them and
 * sends what the engine must hear to the engine through its natives.
 */
public class GameService {
	private final GameActivity activity;
	private GameUnlockReceiver unlockReceiver = new GameUnlockReceiver();
	private final IInApp inApp;

	private static native void nativeOnTouch(int action, int pointerId, float x, float y);

	private static native boolean nativeOnKeyDown(int keyCode);

	private static native void nativeOnTrimMemory(int level);

	public GameService(GameActivity activity, IDownloaderResources extendedResources) {
		this.activity = activity;

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		activity.registerReceiver(unlockReceiver, filter);

		inApp = new InAppImpl(activity, Game.getGameResource().getString("inapp_public_key", ""), 10002);
		inApp.onCreate();
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		inApp.handleActivityResult(requestCode, resultCode, data);
	}

	public void onDestroy() {
		if (unlockReceiver != null)
			activity.unregisterReceiver(unlockReceiver);
		unlockReceiver = null;
		inApp.onDestroy();
	}

	/** True when the engine consumed the key. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return nativeOnKeyDown(keyCode);
	}

	public void onNewIntent(Intent intent) {
		inApp.onNewIntent(intent);
	}

	public void onPause() {
		inApp.onPause();
	}

	public void onRestart() {
		inApp.onRestart();
	}

	public void onResume() {
		inApp.onResume();
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onStart() {
	}

	public void onStop() {
		inApp.onStop();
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
