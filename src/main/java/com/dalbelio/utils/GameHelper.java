/*
 * Wraps one GoogleApiClient that setup builds and that the activity's onStart, onStop and
 * onActivityResult then drive. Each connect raises mConnecting, and only succeed, fail or onStop
 * lower it, so neither onStart nor beginUserInitiatedSignIn starts a second connect while one is
 * pending. A failure that has a resolution opens the sign-in screen instead of failing at once,
 * and that screen's result comes back through onActivityResult.
 */
package com.dalbelio.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Signs the player in to the game services over a GoogleApiClient and tells its listener the
 * outcome. A failed connection that has a resolution (the sign-in screen) is resolved with request
 * code RC_RESOLVE; the screen's OK result connects again, any other result is a failure.
 */
public class GameHelper {
	/** The games client: the bit of the constructor's mask that this helper serves. */
	public static final int CLIENT_GAMES = 1;
	public static final int RC_RESOLVE = 9001;

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private Activity mActivity;
	private final int mRequestedClients;
	private boolean mConnectOnStart = true;
	private GameHelperListener mListener = null;
	private GoogleApiClient mGoogleApiClient = null;
	/** True from a connect until its outcome, the resolution's screen included. */
	private boolean mConnecting = false;

	/** clientsToUse is a mask of CLIENT_* bits. */
	public GameHelper(Activity activity, int clientsToUse) {
		mActivity = activity;
		mRequestedClients = clientsToUse;
	}

	/** Whether onStart connects by itself. */
	public void setConnectOnStart(boolean connectOnStart) {
		mConnectOnStart = connectOnStart;
	}

	/** Builds the client; call once, before onStart. */
	public void setup(GameHelperListener listener) {
		mListener = listener;
		// Both client callbacks only forward to succeed and onConnectionFailed, so all outcome
		// handling stays in this class.
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle connectionHint) {
				succeed();
			}
		}, new GoogleApiClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult result) {
				GameHelper.this.onConnectionFailed(result);
			}
		});
		// The games API is added only when CLIENT_GAMES is in the mask; with a mask of 0 the
		// client is built with no API.
		if ((mRequestedClients & CLIENT_GAMES) != 0)
			builder.addApi(Games.API);
		mGoogleApiClient = builder.build();
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}

	public boolean isConnecting() {
		return mConnecting;
	}

	public boolean isSignedIn() {
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	/** False when setup was not called; true when an attempt is under way, which goes on. */
	public boolean beginUserInitiatedSignIn() {
		if (mGoogleApiClient == null)
			return false;
		// A repeat press during a pending attempt, the resolution screen included, starts nothing
		// new.
		if (mConnecting)
			return true;
		// When already connected, the listener is told of success at once, without reconnecting.
		if (isSignedIn())
			succeed();
		else
			connect();
		return true;
	}

	public void reconnectClient() {
		mGoogleApiClient.disconnect();
		connect();
	}

	public void onStart(Activity activity) {
		// Kept current because the resolution screen is started from mActivity.
		mActivity = activity;
		if (mConnectOnStart && !mConnecting && !isSignedIn())
			connect();
	}

	public void onStop() {
		// Cleared so that the next onStart, which skips connecting while this flag is set, can
		// connect again.
		mConnecting = false;
		if (mGoogleApiClient != null)
			mGoogleApiClient.disconnect();
	}

	/** Only the resolution's result is the helper's. */
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		if (requestCode != RC_RESOLVE)
			return;
		// For example, if the player cancels the sign-in screen, responseCode is not RESULT_OK, so
		// fail reports the failure.
		if (responseCode == Activity.RESULT_OK)
			connect();
		else
			fail();
	}

	private void connect() {
		mConnecting = true;
		mGoogleApiClient.connect();
	}

	private void onConnectionFailed(ConnectionResult result) {
		if (result.hasResolution()) {
			try {
				// mConnecting stays true while the screen is up; the return skips fail so the
				// attempt stays pending.
				result.startResolutionForResult(mActivity, RC_RESOLVE);
				return;
			} catch (IntentSender.SendIntentException e) {
				// the screen is gone: a failure
			}
		}
		fail();
	}

	private void succeed() {
		// The flag is lowered before the listener runs, so a listener that starts a new sign-in is
		// not turned away as still connecting.
		mConnecting = false;
		mListener.onSignInSucceeded();
	}

	private void fail() {
		mConnecting = false;
		mListener.onSignInFailed();
	}
}
