/*
 * Checks, through the notes the shadow takes, that YandexMetricaImpl inside a started GameActivity
 * does three things: it activates the metrics SDK with the key from string resources, sends an
 * in-app purchase as a JSON event only once the purchase has a name, and forwards the activity's
 * pause and resume.
 */
package com.dalbelio.Metrica;

import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;

import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.doodleeverything.R;
import com.dalbelio.iAnalytics.AnalyticsEverething;
import com.yandex.metrica.YandexMetrica;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The real SDK runs; a shadow notes each call that reaches it, then passes it on. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.yandex.metrica", shadows = YandexMetricaImplTest.ShadowYandexMetrica.class)
public class YandexMetricaImplTest {
	@Implements(YandexMetrica.class)
	public static class ShadowYandexMetrica {
		/**
		 * Static like the shadow methods; each test clears it before acting, because activity
		 * setup already adds calls.
		 */
		static final List<String> calls = new ArrayList<>();

		@Implementation
		protected static void activate(Context context, String key) {
			calls.add("activate " + key);
			// The reflector over Sdk calls the real method directly; calling
			// YandexMetrica.activate here would land back in this shadow method.
			reflector(Sdk.class).activate(context, key);
		}

		@Implementation
		protected static void reportEvent(String name, String json) {
			calls.add(name + " " + json);
			reflector(Sdk.class).reportEvent(name, json);
		}

		@Implementation
		protected static void onPauseActivity(Activity activity) {
			calls.add("pause " + activity.getClass().getSimpleName());
			reflector(Sdk.class).onPauseActivity(activity);
		}

		@Implementation
		protected static void onResumeActivity(Activity activity) {
			calls.add("resume " + activity.getClass().getSimpleName());
			reflector(Sdk.class).onResumeActivity(activity);
		}
	}

	/**
	 * Maps the four shadowed methods by name and parameters, so each must match a real static
	 * method of YandexMetrica.
	 */
	@ForType(YandexMetrica.class)
	interface Sdk {
		@Static @Direct void activate(Context context, String key);
		@Static @Direct void reportEvent(String name, String json);
		@Static @Direct void onPauseActivity(Activity activity);
		@Static @Direct void onResumeActivity(Activity activity);
	}

	private ActivityController<GameActivity> game;

	@Before
	public void startGame() {
		ShadowYandexMetrica.calls.clear();
		// setup takes the activity through create, start and resume, so activate has already been
		// called when a test begins.
		game = Robolectric.buildActivity(GameActivity.class).setup();
	}

	private YandexMetricaImpl metrica() {
		// Reads the activity's private field gameService, then that object's field metrica.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(game.get(), "gameService"), "metrica");
	}

	@Test
	public void startedGameActivatesSdkWithTheSettingsKey() {
		String key = game.get().getString(R.string.metricaApplicationID);
		assertEquals("activate " + key, ShadowYandexMetrica.calls.get(0));
	}

	@Test
	public void buyInAppReportsJsonOnlyWithAName() {
		ShadowYandexMetrica.calls.clear();
		HashMap<String, String> data = new HashMap<>();
		data.put(AnalyticsEverething.InAppPrice, "0.99");
		data.put(AnalyticsEverething.InAppCurrency, "USD");
		assertTrue(metrica().Event(AnalyticsEverething.Events.EVENT_BUY_INAPP, data));
		// Without InAppName the event still returns true, yet nothing reaches the SDK.
		assertTrue(ShadowYandexMetrica.calls.isEmpty());

		data.put(AnalyticsEverething.InAppName, "Gold_Pack");
		assertTrue(metrica().Event(AnalyticsEverething.Events.EVENT_BUY_INAPP, data));
		// The name is reported lower-cased, Gold_Pack as gold_pack, under the event name buyInApp.
		assertEquals("buyInApp {\"InAppName\":\"gold_pack\", \"InAppPrice\":\"0.99\",\"InAppCurrency\":\"USD\"}",
				ShadowYandexMetrica.calls.get(0));

		// A null event gives false and adds no call, so the count stays at the one from the named
		// purchase.
		assertFalse(metrica().Event(null, data));
		assertEquals(1, ShadowYandexMetrica.calls.size());
	}

	@Test
	public void pauseAndResumeReachSdk() {
		ShadowYandexMetrica.calls.clear();
		// pause and resume go through the controller's lifecycle, so the calls come from
		// GameActivity's own callbacks.
		game.pause().resume();
		assertEquals("[pause GameActivity, resume GameActivity]", ShadowYandexMetrica.calls.toString());
	}
}
