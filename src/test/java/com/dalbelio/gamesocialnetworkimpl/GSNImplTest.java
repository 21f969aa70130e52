package com.dalbelio.gamesocialnetworkimpl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.utils.GameHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GSNImplTest {
	private final List<Boolean> answers = new ArrayList<>();
	private ActivityController<GameActivity> controller;
	private ShadowActivity shadow;
	private GSNImpl gsn;

	/** The started game's module, as the engine holds it. */
	private void start() {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		shadow = shadowOf(controller.get());
		gsn = ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "gameService"), "gsn");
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
		gsn.connectToGameCenter(answers::add);
		IntentForResult resolution = started();
		assertEquals(GameHelper.RC_RESOLVE, resolution.requestCode);
		assertTrue(answers.isEmpty());
		answer(resolution, Activity.RESULT_OK);
		assertEquals(List.of(true), answers);
		assertTrue(gsn.isConnect());
		assertFalse(gsn.isLogOut());

		gsn.reportAchievement("achievement_2", 100);
		gsn.reportScore(42, "leaderboard_1");
		GoogleApiClient client = ((GameHelper) ReflectionHelpers.getField(gsn, "mGameHelper")).getApiClient();
		Map<?, ?> unlocked = ReflectionHelpers.getStaticField(Games.Achievements.class, "unlocked");
		Map<?, ?> best = ReflectionHelpers.getStaticField(Games.Leaderboards.class, "best");
		assertEquals(Set.of("ACHIEVEMENT_ID_2"), unlocked.get(client));
		assertEquals(Map.of("LEADERBOARD_ID_1", 42L), best.get(client));

		gsn.showAchievements(null);
		assertTrue(Games.Achievements.getAchievementsIntent(client).filterEquals(started().intent));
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
		gsn.showAchievements(answers::add);
		IntentForResult resolution = started();
		assertEquals(GameHelper.RC_RESOLVE, resolution.requestCode);
		answer(resolution, Activity.RESULT_CANCELED);
		assertEquals(List.of(false), answers);
		assertTrue(gsn.isLogOut());
		assertFalse(gsn.isConnect());

		// signed out: only a call with a callback signs in again, and shows no screen before that
		gsn.connectToGameCenter(null);
		assertNull(started());
		assertFalse(gsn.isConnect());
		gsn.showLeaderboard("leaderboard_1", answers::add);
		assertNull(started());
		assertEquals(List.of(false, true), answers);
		assertTrue(gsn.isConnect());
		controller.pause().stop().destroy();
		assertFalse(gsn.isConnect());
	}
}
