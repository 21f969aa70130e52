/*
 * Hosts the game: it loads the native library, shows a splash layer over a full-screen native GL
 * view, and passes Android lifecycle, key, touch and motion events to a game service and an input
 * controller. onCreate reads the orientation and builds the views. It hides the system bars and,
 * when a "kpax" resource string is present, starts a resource downloader loaded by reflection. It
 * then creates the service and controller through initGame unless a download is still running.
 * Every forward is null-checked because those objects may not exist yet. The downloader callback
 * drives splash progress, and after a successful verification it runs initGame(true) on the UI
 * thread. Splash and waiting calls from other threads are posted to the UI thread.
 */
package com.dalbelio.doodleeverything;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dalbelio.Controller.InputController;
import com.dalbelio.Utils.HelperLayouts;
import com.dalbelio.Utils.Utils;
import com.dalbelio.downloaderresources.IDownloaderResources;
import com.dalbelio.openframeworks.OFAndroidView;

public class GameActivity extends Activity implements View.OnTouchListener {
	private static final String TAG = "GameActivity";

	static {
		// Runs when the class is initialised, so the library behind splashIsActive is loaded
		// before any instance can call it.
		System.loadLibrary("doodle-everything");
	}

	/**
	 * Set in onCreate and read through getInstance; it refers to the most recently created
	 * activity.
	 */
	private static GameActivity gameActivity = null;

	private HelperLayouts helperLayouts;
	private GameService gameService = null;
	private OFAndroidView glView = null;
	private InputController inputController = null;
	private IDownloaderResources extendedResources = null;
	/**
	 * Starts at -1, is replaced in onCreate and is applied again on every onResume.
	 */
	private int mOrientation = -1;
	/**
	 * Decided once in onCreate; hideSystemUI does nothing while it is false.
	 */
	private boolean m_enableHideSystemUI;
	/**
	 * Set only by the FailLoad downloader state; it lets the back key finish the activity.
	 */
	private boolean isFail;

	private FrameLayout rootLayout;
	
	private final String LAST_PLAYABLE_GAME = "LastPlayableGame";
	private final String LAST_ORIENTATION = "LastOrientation";
	private final String KPAX = "kpax"; 
	
	private static final void Log(String msg) {
		Utils.Log(TAG, msg);
	}

	/**
	 * The downloader class is loaded by name and built only when a "kpax" value exists. Any
	 * exception, such as the class being absent or Init throwing, leaves extendedResources null,
	 * and initGame then proceeds as though no download were needed.
	 */
	private void createDownloadResources() {
		try {
			isFail = false;
			String kpax = Game.getGameResource().getString(KPAX, null);
			if (Utils.valid(kpax)) {
				extendedResources = (IDownloaderResources) Class.forName("com.dalbelio.obbDownloads.Downloader").newInstance();
				extendedResources.Init(gameActivity, changeStateDownloader, kpax);
			}
		} catch (Exception e) {
			extendedResources = null;
		}
	}

	/**
	 * Clearing pending what=0 messages first keeps at most one hide queued, so each call moves the
	 * deadline. For example, the 1000 ms hide from onPostCreate is replaced by a 2000 ms one if
	 * focus arrives first.
	 */
	private void delayedHide(int delayMillis) {
		mHideSystemUiHandler.removeMessages(0);
		mHideSystemUiHandler.sendEmptyMessageDelayed(0, delayMillis);
	}

	public static GameActivity getInstance() {
		return gameActivity;
	}

	public OFAndroidView getGLView() {
		return glView;
	}

	/**
	 * A stored setting wins. Otherwise the two resource strings are joined and a known id becomes
	 * an upper-case code, for example "d" + "gx" gives "dgx" and then "DGX". The result is saved
	 * so later calls take the first branch. An empty id returns null and saves nothing, and an
	 * unmatched id also returns null.
	 */
	private String getLastPlayableGame() {
		String lastPlayableGame = Game.getGameResource().getSetting(LAST_PLAYABLE_GAME, null);

		if (lastPlayableGame == null) {
			String splashName = Game.getGameResource().getString("short_game_id", "") + Game.getGameResource().getString("GameShortVariant", "");
			if (!splashName.isEmpty()) {
				if (splashName.compareTo("dgx") == 0) {
					lastPlayableGame = "DGX"; 
				} else if (splashName.compareTo("dg") == 0) {
					lastPlayableGame = "DG"; 
				} else	if (splashName.compareTo("dc") == 0) {
					lastPlayableGame = "DC";
				} else if (splashName.compareTo("dd") == 0) {
					lastPlayableGame = "DD";
				} else if (splashName.compareTo("dk") == 0) {
					lastPlayableGame = "DK";
				} else if (splashName.compareTo("db") == 0) {
					lastPlayableGame = "DB";
				} else if (splashName.compareTo("dt") == 0) {
					lastPlayableGame = "DT";
				} else if (splashName.compareTo("dm") == 0) {
					lastPlayableGame = "DM";
				} 
				// Runs for any non-empty id, matched or not.
				Game.getGameResource().setSetting(LAST_PLAYABLE_GAME, lastPlayableGame);

			}
		}
		return lastPlayableGame;
	}

	/**
	 * Callable from any thread; the change to the waiting view is posted to the UI thread.
	 */
	public void longOperation(final boolean longOperation) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				helperLayouts.showWaiting(longOperation);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// gameService stays null until initGame has run, for example while a download is still in
		// progress.
		if (gameService != null)
			gameService.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.Log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		gameActivity = this;

		// The resource value falls back to the orientation already requested, and a saved setting
		// overrides both values.
		mOrientation = Game.getGameResource().getInteger("orientationFromActivity", getRequestedOrientation());
		mOrientation = Game.getGameResource().getSetting(LAST_ORIENTATION, mOrientation);

		setContentView(R.layout.main);
		rootLayout = (FrameLayout) findViewById(R.id.rootView);
		
		// The last playable game code is passed in so the helper can choose which splash to show.
		helperLayouts = new HelperLayouts(this, rootLayout, getLastPlayableGame());

		glView = new OFAndroidView(this);
		// Index 0 puts the GL view beneath the root's other children, so the helper layouts draw
		// over it.
		rootLayout.addView(glView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		glView.setOnTouchListener(this);

		// A matching model name turns hiding off; otherwise hiding needs API 11 or later.
		if (Build.MODEL.contains("Kindle"))
			m_enableHideSystemUI = false;
		else
			m_enableHideSystemUI = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
		if (m_enableHideSystemUI) {
			hideSystemUI();
			rootLayout.setOnSystemUiVisibilityChangeListener(new ViewListener());
			glView.setOnSystemUiVisibilityChangeListener(new ViewListener());
		}
		// The downloader must exist before initGame, which checks isProcess to decide whether to
		// build the service now or wait for the callback.
		createDownloadResources();
		initGame(false);
	}
	
	@Override
	public void onDestroy() {
		Log("onDestroy");
        // Downloader and service are shut down before the helper layouts. The process is then
        // killed, so static fields and native state do not carry over to the next launch.
        if(extendedResources != null)
        	extendedResources.onDestroy();
        extendedResources = null;
		if (gameService != null)
			gameService.onDestroy();
		gameService = null;
		
		helperLayouts.Destroy();
		helperLayouts = null;
		
		super.onDestroy();

		glView = null;
		android.os.Process.killProcess(android.os.Process.myPid());
		Log("onDestroy end");
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// The input controller gets first refusal; otherwise the event goes to the default
		// handling.
		if (inputController != null && inputController.onGenericMotionEvent(event))
			return true;
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Order of precedence: input controller, then game service, then the back key on failure,
		// then the default.
		if (inputController != null && inputController.onKeyDown(keyCode, event))
			return true;
		if (gameService != null && gameService.onKeyDown(keyCode, event))
			return true;
		// After a failed download no game service may exist, so back closes the activity directly.
		if (isFail && keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (inputController != null && inputController.onKeyUp(keyCode, event))
			return true;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The alarm flag is saved as a setting before the intent is passed on to the service.
		if (intent.getBooleanExtra("launchFromAlarm", false)) {
			Game.getGameResource().setSetting("launchFromAlarm", true);
		}
		if (gameService != null)
			gameService.onNewIntent(intent);
	}

	@Override
	public void onPause() {
		Log("onPause");
		super.onPause();
		if (gameService != null)
			gameService.onPause();
		if (glView != null)
			glView.onPause();
		if (inputController != null)
			inputController.onPause();
		// Cancels any queued hide so it cannot fire while paused.
		mHideSystemUiHandler.removeMessages(0);
		Log("onPause end");
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Hide the system bars.
		delayedHide(1000);
	}

	@Override
	protected void onRestart() {
		Log("onRestart");
		super.onRestart();
		if (gameService != null)
			gameService.onRestart();
		hideSystemUI();
		Log("onRestart end");
	}

	@Override
	public void onResume() {
		Log("onResume");
		super.onResume();

		// Re-applied on every resume, so the orientation chosen in onCreate holds after returning
		// to the app.
		setOreintation();
		if (glView != null)
			glView.onResume();
		if (gameService != null)
			gameService.onResume();

		if (inputController != null)
			inputController.onResume();

		Log("onResume end");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gameService != null)
			gameService.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		Log("onStart");
		super.onStart();
        
        if(extendedResources != null)
        	extendedResources.onStart();
        
		if (gameService != null) {
			gameService.onStart();
		}
		Log("onStart end");
	}

	@Override
	protected void onStop() {
		Log("onStop");
		super.onStop();

        if(extendedResources != null)
        	extendedResources.onStop();
        
		if (gameService != null)
			gameService.onStop();
		Log("onStop end");
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only touches on the GL view arrive here; they are reported unconsumed while no service
		// exists.
		return (gameService != null && gameService.onTouch(event));
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (gameService != null)
			gameService.onTrimMemory(level);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log("onWindowFocusChanged");
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// The bars are hidden two seconds after focus returns, and a pending hide is dropped
			// when focus is lost.
			delayedHide(2000);
		} else {
			mHideSystemUiHandler.removeMessages(0);
		}
		Log("onWindowFocusChanged end");
	}

	private void setOreintation() {
		// setting orientation
		setRequestedOrientation(mOrientation);
	}

	/**
	 * Implemented in the loaded native library; it receives whether the splash is actually
	 * showing.
	 */
	private static native void splashIsActive(boolean isActive);

	public void setTypeSplash(final String splash) {
		// Saved at once on the calling thread, so getLastPlayableGame returns it on the next
		// launch; only the view change waits for the UI thread.
		Game.getGameResource().setSetting(LAST_PLAYABLE_GAME, splash);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log("setTypeGameToSplash  " + helperLayouts.getTypeSplash() + " to " + splash);

				helperLayouts.setTypeGameToSplash(splash);
			}
		});
	}

	public void splashActivate(final boolean show) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The value reported to native code is showSplash's result, not the requested
				// flag.
				boolean isActive = helperLayouts.showSplash(show);
				Log("helperLayouts.showSplash " + show);
				splashIsActive(isActive);
			}
		});
	}

	public void splashPercent(final float percent, final String log) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				helperLayouts.setProgress(percent,log);
			}
		});
	}

	/**
	 * Each later API check overwrites the flags. Below API 17 they hide navigation and go full
	 * screen. On API 17–18 they use low profile and full screen without hiding navigation. From
	 * API 19 they use sticky immersive mode, so the bars hide again after a swipe. The flags go to
	 * the GL view when it exists, otherwise to the root layout.
	 */
	private void hideSystemUI() {
		if (m_enableHideSystemUI) {
			int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN;
			if (glView != null)
				glView.setSystemUiVisibility(flags);
			else
				rootLayout.setSystemUiVisibility(flags);
		}
	}

	private void showSystemUI() {
		if (glView != null && m_enableHideSystemUI) {

			int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			if (glView != null) {
				glView.setSystemUiVisibility(flags);
			} else
				rootLayout.setSystemUiVisibility(flags);
		}
	}

	/**
	 * Created during construction on the main thread, so hideSystemUI runs on the UI thread; only
	 * message code 0 is sent.
	 */
	Handler mHideSystemUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideSystemUI();
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class ViewListener implements View.OnSystemUiVisibilityChangeListener {
		@Override
		public void onSystemUiVisibilityChange(int visibility) {
		}
	}
	
    /**
     * May be called from the downloader's thread, so every action is posted to the UI thread,
     * either by splashPercent or by runOnUiThread. Only FailLoad sets isFail; a failed
     * verification shows its text but leaves the back key alone.
     */
    IDownloaderResources.IDRCallback changeStateDownloader = new IDownloaderResources.IDRCallback() {
        
        @Override
        public void changeStateDownloader(final IDownloaderResources.IDRCallback.StateDownloader state, final float percent) {
            switch (state) {
                case FailLoad:
                    splashPercent(0, "error download");
                    isFail = true;
                    break;
                case FailVerification:
                	splashPercent(0, "verification Fail");
                    break;
                case Process:
                	splashPercent(percent, null);
                    break;
                case SuccesVerification:
                	gameActivity.runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            initGame(true);
                        }
                    });
        
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Does nothing while the downloader reports a download in progress. When called from the
     * downloader, onStart and onResume have already run with no service, so they are called on the
     * new service by hand.
     */
    private void initGame(boolean fromDownloader) {
    	Log("initGame " + fromDownloader);
        if(extendedResources == null || !extendedResources.isProcess()) {
        	inputController = new InputController(this);
        	gameService = new GameService(gameActivity, extendedResources);
            
            if(fromDownloader) {
            	gameService.onStart();
                gameService.onResume();
            }
            Log("initGame end" + fromDownloader);
        }
    }
}
