/*
 * Replaces native methods of GameActivity, GameService and OFAndroidApp with shadows that add one
 * line of text per call to calls. Tests can then run without the native engine and compare what
 * was sent.
 */
package com.dalbelio.doodleeverything;

import com.dalbelio.openframeworks.OFAndroidApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Plays the engine: records what the Java side tells it through the natives. */
public class EngineShadows {
	/**
	 * Static and shared by all the shadows and tests; each test clears it first.
	 */
	public static final List<String> calls = new ArrayList<String>();

	@Implements(GameActivity.class)
	public static class ShadowGameActivity extends ShadowActivity {
		@Implementation
		protected static void splashIsActive(boolean isActive) {
			calls.add("splashIsActive " + isActive);
		}
	}

	@Implements(GameService.class)
	public static class ShadowGameService {
		@Implementation
		protected static void nativeOnTouch(int action, int pointerId, float x, float y) {
			// Floats print with a decimal point, so a touch at 10, 20 reads 10.0 20.0.
			calls.add("touch " + action + " " + pointerId + " " + x + " " + y);
		}

		@Implementation
		protected static boolean nativeOnKeyDown(int keyCode) {
			calls.add("key " + keyCode);
			// Always false, as if the engine took no key.
			return false;
		}

		@Implementation
		protected static void nativeOnTrimMemory(int level) {
			calls.add("trim " + level);
		}

		@Implementation
		protected static void nativeGSNCallback(boolean result) {
			calls.add("gsn " + result);
		}
	}

	@Implements(OFAndroidApp.class)
	public static class ShadowOFAndroidApp {
		@Implementation
		protected static void playerCompleted_onCommonThread(long nativePlayer) {
			calls.add("playerCompleted " + nativePlayer);
		}
	}
}
