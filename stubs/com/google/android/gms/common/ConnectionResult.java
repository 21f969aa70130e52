// Stand-in for Google Play services' ConnectionResult (the SDK can't be had here): only the members
// this game uses. The resolution's screen is a plain intent the activity starts for result.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
	private final Intent resolution;

	/** The stand-in's own: a failure resolved by the given screen, or by none when it is null. */
	public ConnectionResult(Intent resolution) {
		this.resolution = resolution;
	}

	public boolean hasResolution() {
		return resolution != null;
	}

	/** The service's own throws when its screen can no longer be started; this one never does. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		// Starts a plain intent, unlike the service's, which sends a PendingIntent through
		// startIntentSenderForResult.
		activity.startActivityForResult(resolution, requestCode);
	}
}
