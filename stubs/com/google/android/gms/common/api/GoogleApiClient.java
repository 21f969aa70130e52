// Stand-in for Google Play services' GoogleApiClient (the SDK can't be had here): only the members
// this game uses. Sign-in is not rebuilt: the player stays signed out, and each connection fails with a
// resolution (the sign-in screen), until a test's own call (signIn: the user picks an account on that
// screen) signs one in; later connections succeed. Outcomes reach the listeners on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final GoogleApiClient client;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			client = new GoogleApiClient(callbacks, failedListener);
		}

		public Builder addApi(Api api) {
			client.apis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}

	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private final Set<Api> apis = new HashSet<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean signedIn, connecting, connected;

	private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	/** A test's call: the user picks an account on the sign-in screen. */
	public void signIn() {
		signedIn = true;
	}

	public void connect() {
		if (connecting || connected)
			return;
		connecting = true;
		handler.post(() -> {
			if (!connecting)
				return; // disconnected meanwhile
			connecting = false;
			// The resolution screen's result signs no one in here, unlike the service; only signIn
			// lets a later connect succeed.
			if (!signedIn) {
				failedListener.onConnectionFailed(new ConnectionResult(new Intent("com.google.android.gms.SIGN_IN")));
			} else {
				connected = true;
				callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean hasConnectedApi(Api api) {
		return connected && apis.contains(api);
	}
}
