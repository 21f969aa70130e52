/*
 * Tests GSNImpl in a started GameActivity, with the engine shadow recording each callback as a
 * string such as "gsn true". start builds the activity and takes the module and its callback from
 * GameService by reflection, and client reads the GoogleApiClient from the module's GameHelper.
 * started idles the main looper and returns the next activity started for result, and answer
 * delivers a result code to it. The tests follow sign-in through the RC_RESOLVE screen, the
 * signed-out flag, reports whose names map to game ids, the achievement and leaderboard screens,
 * and disconnection when the activity is destroyed.
 */
package com.dalbelio.gamesocialnetworkimpl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalbelio.doodleeverything.EngineShadows;
import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.gamesocialnetworkeverything.IGSNCallback;
import com.dalbelio.utils.GameHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineShadows.ShadowGameService.class)
public class GSNImplTest {
	/**
	 * Kept so the second test can drive the activity through pause, stop and destroy.
	 */
	private ActivityController<GameActivity> controller;
	private ShadowActivity shadow;
	private GSNImpl gsn;
	/** The callback the engine hands in with its calls. */
	private IGSNCallback engine;

	/** The started game's module, as the engine holds it. */
	private void start() {
		EngineShadows.calls.clear();
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		shadow = shadowOf(controller.get());
		Object service = ReflectionHelpers.getField(controller.get(), "gameService");
		gsn = ReflectionHelpers.getField(service, "gsn");
		engine = ReflectionHelpers.getField(service, "gsnCallback");
	}

	/** The games client of the module's helper. */
	private GoogleApiClient client() {
		// This client object is the key under which the static unlocked and best maps store
		// reports.
		return ((GameHelper) ReflectionHelpers.getField(gsn, "mGameHelper")).getApiClient();
	}

	/** The next screen started for result, after the main looper ran; null when none. */
	private IntentForResult started() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadow.getNextStartedActivityForResult();
	}

	private void answer(IntentForResult screen, int resultCode) {
		shadow.receiveResult(screen.intent, resultCode, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signInOkThenReportsReachServiceWithMappedIdsAndScreensStart() {
		start();
		GoogleApiClient client = client();
		gsn.connectToGameCenter(engine);
		IntentForResult resolution = started();
		assertEquals(GameHelper.RC_RESOLVE, resolution.requestCode);
		// asked again while the sign-in screen shows: the sign-in under way goes on
		gsn.connectToGameCenter(engine);
		// No second sign-in screen and no callback yet; the sign-in under way is left to finish.
		assertNull(started());
		assertTrue(EngineShadows.calls.isEmpty());
		// The client is signed in before the OK result is delivered; afterwards the engine has
		// exactly one call, gsn true, and no further screen is started.
		client.signIn();
		answer(resolution, Activity.RESULT_OK);
		assertEquals(List.of("gsn true"), EngineShadows.calls);
		assertNull(started());
		assertTrue(gsn.isConnect());
		assertFalse(gsn.isLogOut());

		gsn.reportAchievement("achievement_2", 100);
		gsn.reportScore(42, "leaderboard_1");
		Map<?, ?> unlocked = ReflectionHelpers.getStaticField(Games.Achievements.class, "unlocked");
		Map<?, ?> best = ReflectionHelpers.getStaticField(Games.Leaderboards.class, "best");
		// Names are mapped, achievement_2 to ACHIEVEMENT_ID_2 and leaderboard_1 to
		// LEADERBOARD_ID_1, and the score 42 is stored as a long.
		assertEquals(Set.of("ACHIEVEMENT_ID_2"), unlocked.get(client));
		assertEquals(Map.of("LEADERBOARD_ID_1", 42L), best.get(client));

		gsn.showAchievements(null);
		// filterEquals compares action, data, type, component and categories, ignoring extras.
		assertTrue(Games.Achievements.getAchievementsIntent(client).filterEquals(started().intent));
		// Even with a leaderboard name, the screen started equals the all-leaderboards intent.
		gsn.showLeaderboard("leaderboard_1", null);
		IntentForResult leaderboards = started();
		assertTrue(Games.Leaderboards.getAllLeaderboardsIntent(client).filterEquals(leaderboards.intent));

		// signed out on a screen (10001): the flag is set and the module is no longer connected
		answer(leaderboards, 10001);
		assertTrue(gsn.isLogOut());
		assertFalse(gsn.isConnect());
	}

	@Test
	public void cancelledSignInAnswersFalseSetsLogOutAndShowsSignInWhileNotConnected() {
		start();
		gsn.showAchievements(engine);
		IntentForResult resolution = started();
		assertEquals(GameHelper.RC_RESOLVE, resolution.requestCode);
		// showAchievements with a callback starts sign-in while not connected; cancelling answers
		// gsn false and sets the logout flag.
		answer(resolution, Activity.RESULT_CANCELED);
		assertEquals(List.of("gsn false"), EngineShadows.calls);
		assertTrue(gsn.isLogOut());
		assertFalse(gsn.isConnect());

		// signed out: only a call with a callback signs in again, and it needs the sign-in screen again
		gsn.connectToGameCenter(null);
		assertNull(started());
		assertFalse(gsn.isConnect());
		gsn.showLeaderboard("leaderboard_1", engine);
		resolution = started();
		assertEquals(GameHelper.RC_RESOLVE, resolution.requestCode);
		client().signIn();
		answer(resolution, Activity.RESULT_OK);
		// The earlier false stays in the list and the new sign-in adds a single true.
		assertEquals(List.of("gsn false", "gsn true"), EngineShadows.calls);
		assertTrue(gsn.isConnect());
		// Pausing, stopping and destroying the activity leaves the module disconnected.
		controller.pause().stop().destroy();
		assertFalse(gsn.isConnect());
	}
}
