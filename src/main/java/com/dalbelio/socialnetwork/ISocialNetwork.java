/*
 * Declares a social network module's entry points. connect, share and connectAndShare answer on
 * the callback given with the call, while checkLike takes none.
 */
package com.dalbelio.socialnetwork;

import android.content.Intent;

import java.util.HashMap;

/**
 * A social network module: created once with its arguments (the activity and the callbacks), then
 * given the activity's events. Answers reach the callbacks passed to createImpl.
 */
public interface ISocialNetwork {
	void createImpl(HashMap<String, Object> args);

	void onStart();

	/**
	 * Unlike the other lifecycle events, resume carries the app id.
	 */
	void onResume(String appId);

	void onStop();

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void connect(long opaque, ISocialNetworkCallback callback);

	void disconnect();

	void share(long opaque, String message, ISocialNetworkCallback callback);

	void connectAndShare(long opaque, String message, ISocialNetworkCallback callback);

	void checkLike(long opaque, String link);
}
