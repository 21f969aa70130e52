/*
 * Contract of the game-services module. createImpl receives the activity, the achievement and
 * leaderboard id maps and the auto-connect flag as map entries, and connectToGameCenter reports
 * the sign-in outcome through IGSNCallback.
 */
package com.dalbelio.gamesocialnetworkeverything;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

/**
 * A game-services module: the engine calls it; GameService creates it with createImpl and passes
 * the activity's events on.
 */
public interface GSNEverything {
	void connectToGameCenter(IGSNCallback callback);

	boolean createImpl(HashMap<String, Object> param);

	void onActivityResult(int requestCode, int responseCode, Intent data);

	void onDestroy();

	void onPause();

	void onResume(Activity mainActivity);

	void onStart(Activity activity);
}
