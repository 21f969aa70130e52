/*
 * Starts a GameActivity with the engine natives shadowed, then checks its view layout, splash
 * screens, loading bar, waiting overlay, event forwarding, intents, screen lock receiver and exit
 * path. In root, the activity's rootView, the GL view sits at index 0, one splash per game
 * follows, and the waiting overlay comes last; the helpers below rely on that order.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.util.Pair;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.dalbelio.Controller.InputController;
import com.dalbelio.Utils.ClippingImageView;
import com.dalbelio.Utils.SplashScreen;
import com.dalbelio.Utils.Utils;
import com.dalbelio.Utils.WaitingScreen;
import com.dalbelio.downloaderresources.IDownloaderResources.IDRCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineShadows.ShadowGameActivity.class, EngineShadows.ShadowGameService.class})
public class GameActivityTest {
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private FrameLayout root;

	@Before
	public void start() {
		EngineShadows.calls.clear();
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		root = activity.findViewById(R.id.rootView);
	}

	/** The splash that is showing, or null. */
	private View visibleSplash() {
		// Starts at 1 to skip the GL view and returns the first visible FrameLayout, so the
		// waiting overlay, an AbsoluteLayout, is never returned.
		for (int i = 1; i < root.getChildCount(); i++)
			if (root.getChildAt(i).getVisibility() == View.VISIBLE && root.getChildAt(i) instanceof FrameLayout)
				return root.getChildAt(i);
		return null;
	}

	// The bar is the first ClippingImageView child of a splash, or null when there is none.
	private static ClippingImageView loadBar(View splash) {
		for (int i = 0; i < ((FrameLayout) splash).getChildCount(); i++)
			if (((FrameLayout) splash).getChildAt(i) instanceof ClippingImageView)
				return (ClippingImageView) ((FrameLayout) splash).getChildAt(i);
		return null;
	}

	private View waiting() {
		return root.getChildAt(root.getChildCount() - 1);
	}

	@Test
	public void startPutsGlViewUnderSplashAndWaiting() {
		StringBuilder started = new StringBuilder("GameActivity started, rootView:");
		for (int i = 0; i < root.getChildCount(); i++)
			started.append(' ').append(root.getChildAt(i).getClass().getSimpleName());
		System.out.println(started);

		assertSame(activity.getGLView(), root.getChildAt(0));
		// a splash for each of the seven games, then the waiting overlay on top, all hidden
		assertEquals(9, root.getChildCount());
		assertTrue(waiting() instanceof AbsoluteLayout);
		assertNull(visibleSplash());
		assertEquals(View.GONE, waiting().getVisibility());
		// DGX is saved as the last played game after start.
		assertEquals("DGX", Game.getGameResource().getSetting("LastPlayableGame", null));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
		// Two seconds of looper time let the delayed work run that puts the GL view in sticky
		// immersive mode.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue((activity.getGLView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		assertNotNull(ReflectionHelpers.getField(activity, "inputController"));
		assertNotNull(ReflectionHelpers.getField(activity, "gameService"));
	}

	@Test
	public void splashShowsMovesAndSwitches() {
		activity.splashActivate(true);
		View dgx = visibleSplash();
		assertNotNull(dgx);
		assertEquals("splashIsActive true", EngineShadows.calls.get(0));

		activity.splashPercent(0.5f, "loading");
		ClippingImageView bar = loadBar(dgx);
		// Setting a percentage moves the bar into the CONTROLL state and stores 0.5 as its
		// percent.
		assertEquals(ClippingImageView.ProgressState.CONTROLL, bar.getStateProgress());
		assertEquals(0.5f, (Float) ReflectionHelpers.getField(bar, "percent"), 0f);

		activity.setTypeSplash("DC");
		View dc = visibleSplash();
		assertNotSame(dgx, dc);
		assertEquals(View.GONE, dgx.getVisibility());
		// Switching the type also saves it as the last played game.
		assertEquals("DC", Game.getGameResource().getSetting("LastPlayableGame", null));

		activity.setTypeSplash("unknown");
		// An unknown type keeps the splash that is showing.
		assertSame(dc, visibleSplash());
		// a listed game whose splash was dropped as incomplete
		Map<?, ?> groups = ReflectionHelpers.getField(ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "helperLayouts"), "splashScreen"), "splashScreen");
		// With DK out of the splash map, setTypeSplash finds no splash for it, so DC stays.
		groups.remove("DK");
		activity.setTypeSplash("DK");
		assertSame(dc, visibleSplash());

		activity.splashActivate(false);
		assertNull(visibleSplash());
		assertEquals("splashIsActive false", EngineShadows.calls.get(1));
	}

	@Test
	public void loadBarLoopRunsOnceAndEndsWhenStopped() throws Exception {
		activity.splashActivate(true);
		ClippingImageView bar = loadBar(visibleSplash());
		bar.playInfinity();
		// The task of the first loop, kept to check that it ends.
		AsyncTask<?, ?, ?> first = ReflectionHelpers.getField(bar, "progressTask");
		bar.stop();
		// Restarting right after stop must not keep the first task alive: get throws a
		// TimeoutException if it has not ended within 2 seconds.
		bar.playInfinity();
		first.get(2, TimeUnit.SECONDS);
		bar.stop();
	}

	@Test
	public void noSplashWhenNoImageIsFound() {
		// An empty list of image entries, so there is nothing to show.
		SplashScreen none = new SplashScreen(activity, new FrameLayout(activity), Utils.getRealDeviceSizeInPixels(activity),
				new ArrayList<Pair<Float, String>>(), "DGX");
		assertFalse(none.splashIsSupport());
		assertFalse(none.splashShow());
		assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(none, "setTypeSplash", ClassParameter.from(String.class, "DC")));
	}

	@Test
	public void waitingWithoutItsImagesIsThePlainPanel() {
		// the "x" variant's images are not in this build
		ReflectionHelpers.setStaticField(Game.class, "gameResource", new Game.GameResource(activity) {
			@Override
			public String getString(String name, String defValue) {
				return "x";
			}
		});
		WaitingScreen plain = new WaitingScreen(activity, new FrameLayout(activity), Utils.getRealDeviceSizeInPixels(activity));
		// Built without its images, the overlay still shows, as a plain panel.
		assertTrue(plain.showWaiting(true));
	}

	@Test
	public void waitingShowsAndIsHeldHiddenUnderTheSplash() {
		activity.longOperation(true);
		assertEquals(View.VISIBLE, waiting().getVisibility());
		activity.splashActivate(true);
		// Activating the splash hides the overlay, and further requests keep it hidden until the
		// splash ends.
		assertEquals(View.GONE, waiting().getVisibility());
		activity.longOperation(true);
		assertEquals(View.GONE, waiting().getVisibility());
		activity.splashActivate(false);
		activity.longOperation(true);
		assertEquals(View.VISIBLE, waiting().getVisibility());
		activity.longOperation(false);
		assertEquals(View.GONE, waiting().getVisibility());
	}

	@Test
	public void eventsReachTheEngineAndTheActivityEnds() {
		long now = SystemClock.uptimeMillis();
		activity.getGLView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
		activity.onTrimMemory(40);
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Action 0 is ACTION_DOWN, sent for pointer 0, and 82 is KEYCODE_MENU.
		assertEquals("[touch 0 0 10.0 20.0, trim 40, key 82]", EngineShadows.calls.toString());

		Intent alarm = new Intent(activity, GameActivity.class).putExtra("launchFromAlarm", true);
		controller.newIntent(alarm);
		// The alarm flag of the new intent is stored in the GameSettings preferences.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("GameSettings", 0).getBoolean("launchFromAlarm", false));

		// the screen lock receiver is registered while the game runs
		GameUnlockReceiver.IS_LOCK = false;
		GameUnlockReceiver.IS_NEED_RELOAD = false;
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Broadcasts are delivered through the main looper, so it must idle before the flags are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GameUnlockReceiver.IS_LOCK);
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(GameUnlockReceiver.IS_LOCK);
		assertTrue(GameUnlockReceiver.IS_NEED_RELOAD);

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The first back press does not end the game.
		assertFalse(activity.isFinishing());
		// After a failed download, back finishes the activity.
		activity.changeStateDownloader.changeStateDownloader(IDRCallback.StateDownloader.FailLoad, 0);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());

		controller.pause().stop().destroy();
		// After destroy, root has only one child left.
		assertEquals(0, root.getChildCount() - 1);
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver is unregistered on destroy, so screen off no longer sets IS_LOCK.
		assertFalse(GameUnlockReceiver.IS_LOCK);
	}
}
