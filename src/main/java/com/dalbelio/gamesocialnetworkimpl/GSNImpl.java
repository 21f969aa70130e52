/*
 * Connects the game to Google Play Games sign-in, achievements and leaderboards through a
 * GameHelper. createImpl stores the activity, the name-to-ID maps for achievements and
 * leaderboards, and the auto-connect flag, then calls Init. Init rebuilds the helper on the UI
 * thread, and connectToNet starts a sign-in or a reconnect. The listener reports each sign-in
 * outcome to the one pending callback. A flag kept in SharedPreferences records whether the last
 * activity result looked like a cancel; when it is set, connectToGameCenter does not start a
 * sign-in unless it was given a callback.
 */
package com.dalbelio.gamesocialnetworkimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.dalbelio.gamesocialnetworkeverything.GSNEverything;
import com.dalbelio.gamesocialnetworkeverything.IGSNCallback;
import com.dalbelio.utils.GameHelper;

import java.util.HashMap;

public class GSNImpl implements GSNEverything {
	private static final String TAG = "GSNImpl";
	/**
	 * The preference file and key hold the exit flag across launches; if either name changes, the
	 * flag stored under the old name is no longer read, and isExit falls back to false.
	 */
	private final String PREFERENCES_NAME = "GSNImpl_0.2";
	private final String EXITSAVES_FLAG = "ExitSvesFlag_0.2";
	final int RC_RESOLVE = 5000;
	final int RC_UNUSED = 5001;

	private Activity mMainActivity = null;
	private IGSNCallback mCallback = null;

	private GameHelper mGameHelper = null;

	/**
	 * Each outcome goes to mCallback at most once, and then the field is cleared, so a later
	 * outcome with no new connectToGameCenter call notifies no one.
	 */
	private GameHelper.GameHelperListener mGameHelperListener = new GameHelper.GameHelperListener() {
		@Override
		public void onSignInFailed() {
			Log("onSignInFailed");

			try {
				Log("mGameHelper.isConnecting() = "
						+ mGameHelper.isConnecting());
				Log("mGameHelper.isSignedIn() = " + mGameHelper.isSignedIn());

				if (mCallback != null)
					mCallback.callback(false);
				mCallback = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onSignInSucceeded() {
			Log("onSignInSucceeded");

			try {
				Log("mGameHelper.isConnecting() = "
						+ mGameHelper.isConnecting());
				Log("mGameHelper.isSignedIn() = " + mGameHelper.isSignedIn());

				if (mCallback != null)
					mCallback.callback(true);
				mCallback = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private HashMap<String, String> mAchievements = null;
	private HashMap<String, String> mLeaderboard = null;

	/**
	 * Runs later on the UI thread: it stops and drops any old helper, then builds a new one with
	 * its own connect-on-start turned off, so a sign-in only begins through connectToNet. Because
	 * the work is posted, mGameHelper can still be null when the caller returns.
	 */
	private void Init(final boolean connectOnStart) {
		Log("mMainActivity=" + mMainActivity);
		if (mMainActivity != null) {
			mMainActivity.runOnUiThread(new Runnable() {
				public void run() {
					Log("Init-start");
					if (mGameHelper != null) {
						mGameHelper.onStop();
						mGameHelper = null;
					}
					{
						mGameHelper = new GameHelper(mMainActivity, 3);
						mGameHelper.setConnectOnStart(false);
						mGameHelper.setup(mGameHelperListener);
						if (connectOnStart)
							connectToNet(false);
					}

					Log("Init-end");
				}
			});
		}
	}

	private void Log(String message) {
	}

	/**
	 * True when no connectToNet runnable is waiting; it stops a second sign-in from being queued
	 * while one is posted, and the runnable sets it back to true even after an exception.
	 */
	boolean isEnd = true;

	/**
	 * With no activity, it only drops the helper. If beginUserInitiatedSignIn returns false,
	 * Init(true) posts a rebuild whose connectToNet passes the isEnd guard, because this runnable
	 * resets isEnd before the posted one runs.
	 */
	private void connectToNet(final boolean reconnect) {
		if (mMainActivity == null)
			mGameHelper = null;
		else if (isEnd) {
			isEnd = false;
			mMainActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						Log("run");
						if (mGameHelper != null) {
							if (reconnect) {
								Log("reconnect");
								mGameHelper.reconnectClient();
							} else {
								Log("beginUserInitiatedSignIn");
								if (!mGameHelper.beginUserInitiatedSignIn())
									Init(true);
							}
							Log("run-end");
						}
					} catch (Exception e) {
						Log(e.getMessage());
					}

					isEnd = true;
				}
			});
		}
	}

	/**
	 * Callers check isConnect first, because this dereferences mGameHelper directly.
	 */
	private GoogleApiClient getApiClient() {
		return mGameHelper.getApiClient();
	}

	private boolean isExit() {
		if (mMainActivity == null)
			return false;
		else {
			SharedPreferences prefs = mMainActivity.getSharedPreferences(
					PREFERENCES_NAME, Context.MODE_PRIVATE);
			// Defaults to false when the flag has never been written.
			return prefs.getBoolean(EXITSAVES_FLAG, false);
		}
	}

	private void setExit(int requestCode, int responseCode) {
		if (mMainActivity != null) {
			boolean result = false;

			// Only two cases set the flag: RC_UNUSED with response 10001, and
			// GameHelper.RC_RESOLVE with RESULT_CANCELED. Any other result clears the flag, and
			// commit writes it before returning.
			if (requestCode == RC_UNUSED && responseCode == 10001)
				result = true;
			else if (requestCode == GameHelper.RC_RESOLVE
					&& responseCode == Activity.RESULT_CANCELED)
				result = true;

			Log("exit = " + result);

			SharedPreferences prefs = mMainActivity.getSharedPreferences(
					PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();

			edit.putBoolean(EXITSAVES_FLAG, result);

			edit.commit();
		}
	}

	/**
	 * Example: the helper exists, the user is not signed in, the stored flag is true and callback
	 * is null, so nothing starts and no callback ever fires. Passing a callback makes the sign-in
	 * go ahead whatever the flag is.
	 */
	@Override
	public void connectToGameCenter(IGSNCallback callback) {
		mCallback = callback;
		if (mGameHelper == null) {
			Init(true);
		} else if (isConnect()) {
			connectToNet(true);
		} else {
			if (callback != null || !isExit()) {
				connectToNet(false);
			}
		}
	}

	public boolean createImpl(HashMap<String, Object> param) {
		// The keys must be present: "mAutoConnect" is unboxed from Boolean, so a missing entry
		// throws a NullPointerException before Init runs.
		mMainActivity = (Activity) param.get("mMainActivity");
		mAchievements = (HashMap<String, String>) param.get("mAchievements");
		mLeaderboard = (HashMap<String, String>) param.get("mLeaderboard");

		Log("Create");
		Init((Boolean) param.get("mAutoConnect"));

		return true;
	}

	public String getAchivement() {
		return null;
	}

	public String getUserId() {
		return null;
	}

	/**
	 * Any exception from the helper is logged and read as not connected.
	 */
	public boolean isConnect() {
		boolean result = false;

		try {
			if (mGameHelper != null) {
				result = mGameHelper.isSignedIn();
			}
		} catch (Exception e) {
			Log(e.getMessage());
		}

		return result;
	}

	public boolean isLogOut() {
		return isExit();
	}

	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		try {
			Log("requestCode=" + requestCode + "   responseCode="
					+ responseCode + "  mGameHelper=" + mGameHelper);

			// The exit flag is saved before the helper sees the result. Afterwards, response 10001
			// on any request code other than this class's RC_RESOLVE rebuilds the helper without
			// connecting.
			setExit(requestCode, responseCode);
			if (mGameHelper != null) {
				mGameHelper.onActivityResult(requestCode, responseCode, data);
				if (requestCode != RC_RESOLVE && responseCode == 10001)
					Init(false);
			}
		} catch (Exception e) {
			Log(e.getMessage());
		}
	}

	/**
	 * After this, the next connectToGameCenter finds no helper and goes through Init(true).
	 */
	public void onDestroy() {
		try {
			if (mGameHelper != null)
				mGameHelper.onStop();
			mGameHelper = null;
		} catch (Exception e) {
			Log(e.getMessage());
		}
	}

	public void onPause() {
	}

	public void onResume(Activity mainActivity) {
	}

	public void onStart(Activity activity) {
		try {
			// The activity is replaced even when there is no helper, so a later Init builds on
			// this one.
			mMainActivity = activity;
			if (mGameHelper != null)
				mGameHelper.onStart(mMainActivity);
		} catch (Exception e) {
			Log(e.getMessage());
		}
	}

	/**
	 * percent is ignored; the ID is looked up by name in mAchievements, and a lookup or unlock
	 * failure is caught and printed.
	 */
	public void reportAchievement(String achivementName, float percent) {
		if (isConnect()) {
			try {
				Games.Achievements.unlock(getApiClient(),
						mAchievements.get(achivementName));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * leaderboardID is a key into mLeaderboard, not the Play Games ID itself.
	 */
	public void reportScore(long value, String leaderboardID) {
		if (isConnect() && mLeaderboard != null) {
			try {
				Games.Leaderboards.submitScore(getApiClient(),
						mLeaderboard.get(leaderboardID), value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setVisibleReward(boolean visible, String rewardId) {
	}

	/**
	 * When not connected, it only starts a sign-in that reports to callback; the achievements
	 * screen is not opened afterwards.
	 */
	public void showAchievements(IGSNCallback callback) {
		Log("showAchievements");
		if (isConnect()) {
			Log("showAchievements: connected");
			mMainActivity
					.startActivityForResult(
							Games.Achievements.getAchievementsIntent(getApiClient()),
							RC_UNUSED);
		} else {
			Log("showAchievements: NOT connected");
			connectToGameCenter(callback);
		}
		Log("showAchievements-END");
	}

	/**
	 * Opens the screen that lists all leaderboards.
	 */
	public void showLeaderboard(String leaderboardID, IGSNCallback calback) {
		if (isConnect()) {
			try {
				mMainActivity
						.startActivityForResult(
								Games.Leaderboards
										.getAllLeaderboardsIntent(getApiClient()),
								RC_UNUSED);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			connectToGameCenter(calback);
		}
	}

	public void showReward() {
	}
}
