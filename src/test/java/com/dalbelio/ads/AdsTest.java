/*
 * Runs AdManager inside a started GameActivity with the engine natives shadowed, so each ad event
 * the engine would get is written to heard as its number and data. Background init tasks are held
 * back and run by hand, so a test can look at the manager before and after init, and before and
 * after the main looper's posted work.
 */
package com.dalbelio.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.os.Looper;
import android.view.KeyEvent;

import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.doodleeverything.GameService;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.business.reward.Reward;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsTest.Engine.class)
public class AdsTest {
	/**
	 * Cleared before each test; key presses are written as key plus the code.
	 */
	static final List<String> heard = new ArrayList<>();

	@Implements(GameService.class)
	public static class Engine {
		@Implementation
		protected static void nativeOnAdEvent(int event, String data) {
			heard.add(event + " " + data);
		}

		@Implementation
		protected static boolean nativeOnKeyDown(int keyCode) {
			heard.add("key " + keyCode);
			return false;
		}
	}

	private final List<Runnable> initTasks = new ArrayList<>();
	private ActivityController<GameActivity> game;
	private AdManager ads;

	@Before
	public void startGame() {
		heard.clear();
		// Every AsyncTask started from here on is added to initTasks instead of being run.
		ShadowPausedAsyncTask.overrideExecutor(initTasks::add);
		game = Robolectric.buildActivity(GameActivity.class).setup();
		// The manager is read from the private fields gameService, then adManager.
		ads = getField(getField(game.get(), "gameService"), "adManager");
	}

	/** Runs the held init tasks; their 30 s Thread.sleep ends early on an interrupt, as the code allows. */
	private void runInitTasks() throws InterruptedException {
		for (Runnable task : initTasks) {
			Thread thread = new Thread(() -> {
				Thread.currentThread().interrupt();
				task.run();
			});
			thread.start();
			// join keeps the tasks in order and finished before the test goes on.
			thread.join();
		}
	}

	private void passWait() throws InterruptedException {
		runInitTasks();
		// idle then runs the work that the tasks posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String json(String adId, String bonus, int mana) {
		// Builds the data expected with event 3: the adapter's id, the bonus text and the mana
		// count.
		return "{ \"adId\" : \"" + adId + "\",  \"type\" : \"video\", \"bonus\" : \"" + bonus + "\", \"mana\" : " + mana + "}";
	}

	@Test
	public void nothingAnswersUntilInitEndsThenTheThreeAdaptersAreBuilt() throws Exception {
		runInitTasks(); // Appodeal is built in the background; the UI batch is not run yet
		assertTrue(ads.m_ads.containsKey(AdManager.APPODEAL));
		// Until the posted work runs, every has query and onBackPressed answer false, and
		// showVideo reports nothing.
		assertFalse(ads.hasVideo("appodeal") || ads.hasInterstitial("all") || ads.onBackPressed());
		ads.showVideo("appodeal", "1");
		assertEquals(0, heard.size());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new HashSet<>(Arrays.asList("appodeal", "adgatemedia", "nativex")), ads.m_ads.keySet());
	}

	@Test
	public void hasAndShowForNamedAdapterAndAll() throws Exception {
		passWait();
		// Names match regardless of case, and all asks every adapter.
		assertTrue(ads.hasVideo("appodeal") && ads.hasVideo("ALL") && ads.hasInterstitial("all"));
		assertTrue(ads.hasOffer("adgatemedia") && ads.hasOffer("nativex") && ads.hasOffer("all"));
		assertFalse(ads.hasVideo("nativex") || ads.hasOffer("appodeal") || ads.hasInterstitial("nativex")
				|| ads.hasVideo("tapjoy"));
		ads.showInterstitial("all", "e");
		ads.showOffer("all", "e"); // the first adapter with an offer shows it, no other
		Object wall = getField(ads.m_ads.get("adgatemedia"), "adGateMedia");
		boolean wallShown = getField(wall, "shownParams") != null;
		// If the adgatemedia wall showed, it reported no event and nativex was not asked;
		// otherwise nativex showed the offer as event 4.
		assertEquals(wallShown ? Arrays.asList("4 appodeal") : Arrays.asList("4 appodeal", "4 nativex"), heard);
		heard.clear();
		ads.showOffer("nativex", "e");
		ads.showOffer("adgatemedia", "e");
		// Of the two offers only nativex is heard, because the wall shows without an engine event.
		assertEquals(Arrays.asList("4 nativex"), heard);
		assertTrue(ads.hasOffer("nativex")); // fetched again after it was dismissed
		assertEquals(Collections.singletonMap("s2", "placeholder-user"), getField(wall, "shownParams"));
	}

	@Test
	public void finishedRewardedVideoReachesEngineAsEvent3AfterEvent4() throws Exception {
		passWait();
		ads.showVideo("all", "glow:2");
		// Event 4 for the show comes first, then event 3 with the bonus text and mana 0.
		assertEquals(Arrays.asList("4 appodeal", "3 " + json("appodeal", "glow:2", 0)), heard);
	}

	@Test
	public void nativeXRewardsArePointsToReadAndSpend() throws Exception {
		passWait();
		MonetizationManager.giveRewards(new Reward("a", "gold", 2.7), new Reward("b", "gold", 1.6));
		// 2.7 and 1.6 of the same currency give 4 points.
		assertEquals(4, ads.getPoints("nativex", "gold"));
		ads.spendPoints("nativex", "gold");
		assertEquals(0, ads.getPoints("nativex", "gold"));
		MonetizationManager.giveRewards(); // no points, no event
		ads.showOffer("nativex", "2"); // a bonus hint: the reward ends the ad as event 3
		// This reward of 5 both adds the points and ends the offer as event 3 with mana 5.
		MonetizationManager.giveRewards(new Reward("a", "gold", 5));
		assertEquals(5, ads.getPoints("nativex", "gold"));
		assertEquals(Arrays.asList("1 bonus_nativex", "4 nativex", "3 " + json("nativex", "2", 5)), heard);
	}

	@Test
	public void adapterWithMissingKeyIsLeftOutWhileOthersWork() throws Exception {
		// A second manager, set up with only these keys, builds its own adapters apart from the
		// activity's.
		AdManager other = new AdManager();
		Map<String, String> keys = new HashMap<>();
		keys.put("nativex_app_id", "id");
		keys.put("adgatemedia_userName", "user");
		keys.put("adgatemedia_vcCode", "null");
		other.init(game.get(), keys, new HashMap<>());
		passWait();
		// Only nativex is built: appodeal has no key here, and adgatemedia is left out.
		assertEquals(Collections.singleton("nativex"), other.m_ads.keySet());
		assertTrue(other.hasOffer("all"));
		assertFalse(other.hasVideo("all"));
	}

	@Test
	public void backIsOfferedToAdsBeforeEngineAndDestroyReleasesThem() throws Exception {
		passWait();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		game.get().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(Arrays.asList("key " + KeyEvent.KEYCODE_BACK), heard);
		// An adapter that always takes back, added by hand.
		ads.m_ads.put("test", new AdBase(game.get(), ads, "test") {
			@Override
			public boolean onBackPressed() {
				return true;
			}
		});
		assertTrue(game.get().onKeyDown(KeyEvent.KEYCODE_BACK, back)); // an ad took it: the engine hears nothing
		assertEquals(1, heard.size());
		game.pause().stop().destroy();
		assertFalse(ads.hasOffer("nativex"));
		assertTrue(ads.hasOffer("adgatemedia"));
	}
}
