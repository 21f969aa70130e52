/*
 * Tests FacebookImpl inside a started GameActivity, with GameService's native Facebook callback
 * shadowed into a map keyed by callback name. Each test calls the module with an opaque number.
 * answer then idles the main looper and gives every login screen the module starts the chosen
 * result code until none remain, and finally removes that callback's last answer. AsyncTasks run
 * inline, so graph work finishes during those idles. GraphRequest.addPage and likePage set up the
 * pages that checkLike will see.
 */
package com.dalbelio.facebook;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalbelio.doodleeverything.GameActivity;
import com.dalbelio.doodleeverything.GameService;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookImplTest.ShadowGameService.class)
public class FacebookImplTest {
	/** The engine: keeps the last answer of each callback. */
	@Implements(GameService.class)
	public static class ShadowGameService {
		/**
		 * Keeps only the last answer per callback name; answer removes the one it returns, while
		 * other callbacks' answers stay for a test to inspect.
		 */
		static final HashMap<String, HashMap<String, Object>> answers = new HashMap<>();

		@Implementation
		protected static void nativeFacebookCallback(String callback, HashMap<String, Object> data) {
			answers.put(callback, data);
		}
	}

	private static final String CONNECT = "connectFacebookCallback", LIKE = "checkLikeFacebookCallback", SHARE = "shareFacebookCallback";
	/** A share message with all three parts. */
	private static final String MESSAGE = "{\"link\":\"http://l\",\"message\":\"hi\",\"picture\":\"http://p\"}";
	private GameActivity activity;
	private FacebookImpl facebook;

	@Before
	public void startGame() {
		ShadowGameService.answers.clear();
		FacebookImpl.bagPermission.clear(); // a new process: the tests share the class's statics
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Runs AsyncTasks on the calling thread, so work the module starts finishes during the
		// looper idles in answer.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		facebook = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "gameService"), "facebook");
	}

	/** Plays the user on every login screen opened until none is left, then takes the callback's answer. */
	private HashMap<String, Object> answer(String callback, int result) {
		shadowOf(getMainLooper()).idle();
		// Every started activity must be a login screen, and each gets the same result; the looper
		// is idled after each, so a login the module starts in reaction to the previous one is
		// answered too.
		for (Intent login; (login = shadowOf(activity).getNextStartedActivity()) != null; shadowOf(getMainLooper()).idle()) {
			assertEquals(LoginManager.LOGIN_ACTION, login.getAction());
			shadowOf(activity).receiveResult(login, result, null);
		}
		// Null when the callback was never called.
		return ShadowGameService.answers.remove(callback);
	}

	private HashMap<String, Object> connect(long opaque) {
		facebook.connect(opaque, null);
		return answer(CONNECT, Activity.RESULT_OK);
	}

	@Test
	public void connectStoresTokenAndIdAndAnswersWithThem() {
		// The opaque comes back under opaq as a Long, hence 7L.
		HashMap<String, Object> connected = connect(7);
		AccessToken token = AccessToken.getCurrentAccessToken();
		assertEquals(true, connected.get("isConnect"));
		assertEquals(7L, connected.get("opaq"));
		assertEquals(token.getToken(), connected.get("accessToken"));
		assertEquals(token.getUserId(), connected.get("id"));
		// The token and user id are kept in the module's settings as well as in the answer.
		assertEquals(token.getToken(), facebook.settingGet(FacebookImpl.FACEBOOK_ACCESS_TOKEN));
		assertEquals(token.getUserId(), facebook.settingGet(FacebookImpl.FACEBOOK_USER_ID));
		assertTrue(facebook.isConnect());
	}

	@Test
	public void disconnectClearsConnectAndCancelledLoginAnswersWithoutIt() {
		connect(1);
		facebook.disconnect();
		assertNull(AccessToken.getCurrentAccessToken());
		assertFalse(facebook.isConnect());
		assertEquals("", facebook.settingGet(FacebookImpl.FACEBOOK_USER_ID));

		facebook.connect(9, null);
		// A cancelled login still answers with its opaque but with no isConnect key at all.
		HashMap<String, Object> cancelled = answer(CONNECT, Activity.RESULT_CANCELED);
		assertEquals(9L, cancelled.get("opaq"));
		assertFalse(cancelled.containsKey("isConnect"));
		assertFalse(facebook.isConnect());
	}

	@Test
	public void connectAndShareConnectsThenPostsJsonMessage() {
		facebook.connectAndShare(3, MESSAGE, null);
		HashMap<String, Object> shared = answer(SHARE, Activity.RESULT_OK);
		// The connect answer is still in the map because answer removed only the share answer; the
		// token then also holds publish_actions.
		assertEquals(true, ShadowGameService.answers.get(CONNECT).get("isConnect"));
		assertEquals(true, shared.get("isShare"));
		assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions"));
	}

	@Test
	public void connectAndShareAnswersShareWithItsOpaque() {
		facebook.connectAndShare(3, MESSAGE, null);
		assertEquals(3L, answer(SHARE, Activity.RESULT_OK).get("opaq"));

		facebook.disconnect();
		facebook.connectAndShare(8, MESSAGE, null);
		// A cancelled login inside connectAndShare still answers the share callback with its
		// opaque.
		assertEquals(8L, answer(SHARE, Activity.RESULT_CANCELED).get("opaq"));
	}

	@Test
	public void connectWhileConnectedAnswersAndConnectAndShareShares() {
		connect(1);
		// Connecting while already connected answers with the new opaque.
		HashMap<String, Object> again = connect(2);
		assertEquals(true, again.get("isConnect"));
		assertEquals(2L, again.get("opaq"));

		facebook.connectAndShare(3, MESSAGE, null);
		assertEquals(true, answer(SHARE, Activity.RESULT_OK).get("isShare"));
	}

	@Test
	public void sharePostsBraceFormAndFailsWithoutPicture() {
		connect(1);
		// The brace form with spaces around colons and unescaped quotes inside the message is
		// accepted; the second message, which has no picture, answers isShare false.
		facebook.share(4, "{ \"link\" : \"http://l\", \"message\" : \"say \"hi\"\", \"picture\" : \"http://p\" }", null);
		HashMap<String, Object> shared = answer(SHARE, Activity.RESULT_OK);
		assertEquals(true, shared.get("isShare"));
		assertEquals(4L, shared.get("opaq"));

		facebook.share(5, "{\"link\":\"http://l\",\"message\":\"hi\"}", null);
		assertEquals(false, answer(SHARE, Activity.RESULT_OK).get("isShare"));
	}

	@Test
	public void cancelledPublishLoginAnswersShareFailure() {
		connect(1);
		facebook.share(6, MESSAGE, null);
		// After a plain connect, share starts another login; cancelling it answers a share failure
		// that still carries opaque 6.
		HashMap<String, Object> shared = answer(SHARE, Activity.RESULT_CANCELED);
		assertEquals(false, shared.get("isShare"));
		assertEquals(6L, shared.get("opaq"));
	}

	@Test
	public void checkLikeAnswersLikedOtherAndUnknownPage() {
		// Registers two pages by URL as 101 and 102 and marks 101 liked; a URL never registered
		// makes checkLike answer invalid link.
		GraphRequest.addPage("https://fb.example/liked", "101");
		GraphRequest.addPage("https://fb.example/other", "102");
		GraphRequest.likePage("101");
		connect(1);

		facebook.checkLike(1, "https://fb.example/liked");
		HashMap<String, Object> liked = answer(LIKE, Activity.RESULT_OK);
		assertEquals(true, liked.get("isLike"));
		assertEquals(1L, liked.get("opaq"));

		facebook.checkLike(2, "https://fb.example/other");
		HashMap<String, Object> other = answer(LIKE, Activity.RESULT_OK);
		assertEquals(false, other.get("isLike"));
		// A page that is not liked answers with an empty msg, unlike the unknown page.
		assertEquals("", other.get("msg"));

		facebook.checkLike(3, "https://fb.example/nobody");
		assertEquals("invalid link", answer(LIKE, Activity.RESULT_OK).get("msg"));
	}
}
