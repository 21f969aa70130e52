// Stand-in for the Facebook SDK's FacebookSdk (not the SDK): keeps the application context and
// restores the kept session. It reaches no server.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static volatile Context applicationContext;

	public static synchronized void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
		AccessToken.loadCurrentAccessToken();
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}
}
