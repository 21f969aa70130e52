package com.dalbelio.gamesocialnetworkeverything;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

/**
 * A game-services module: sign-in, achievements, leaderboards and rewards. The engine calls it;
 * GameService creates it with createImpl and passes the activity's events on.
 */
public interface GSNEverything {
	void connectToGameCenter(IGSNCallback callback);

	boolean createImpl(HashMap<String, Object> param);

	String getAchivement();

	String getUserId();

	boolean isConnect();

	/** True once the player signed out or refused to sign in. */
	boolean isLogOut();

	void onActivityResult(int requestCode, int responseCode, Intent data);

	void onDestroy();

	void onPause();

	void onResume(Activity mainActivity);

	void onStart(Activity activity);

	void reportAchievement(String achivementName, float percent);

	void reportScore(long value, String leaderboardID);

	void setVisibleReward(boolean visible, String rewardId);

	void showAchievements(IGSNCallback callback);

	void showLeaderboard(String leaderboardID, IGSNCallback calback);

	void showReward();
}
