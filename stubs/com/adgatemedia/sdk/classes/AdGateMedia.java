// Stand-in for the AdGateMedia offer wall SDK (not to be had here; ad networks are not rebuilt):
// only the members AdGateMediaImpl calls. There is no wall to open: showOfferWall keeps what the
// wall was opened with.
package com.adgatemedia.sdk.classes;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;

public class AdGateMedia {
	private final String vcCode;
	private final String userName;
	private HashMap<String, String> shownParams = null;

	public AdGateMedia(String vcCode, String userName) {
		this.vcCode = vcCode;
		this.userName = userName;
	}

	/**
	 * Shows no offer wall, unlike the real SDK: it only copies params and logs them.
	 */
	public void showOfferWall(HashMap<String, String> params, Activity activity) {
		shownParams = new HashMap<String, String>(params);
		Log.i("AdGateMedia", "offer wall " + vcCode + " for " + userName + " " + shownParams);
	}
}
