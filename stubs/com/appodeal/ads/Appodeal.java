// Stand-in for the Appodeal ad SDK (not to be had here; ad networks are not rebuilt): only the
// members AppodealImpl calls. initialize makes the ad types it was given loaded; show plays a
// loaded type at once, calling the set callbacks in the SDK's order.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;

public class Appodeal {
	public static final int INTERSTITIAL = 1;
	public static final int SKIPPABLE_VIDEO = 2;
	public static final int REWARDED_VIDEO = 4;
	public static final int NON_SKIPPABLE_VIDEO = 8;

	private static volatile int loaded = 0;
	private static volatile InterstitialCallbacks interstitialCallbacks;
	private static volatile RewardedVideoCallbacks rewardedVideoCallbacks;

	public static void setTesting(boolean testing) {
	}

	public static void setLogging(boolean logging) {
	}

	/** No ad network is joined here, so none is left out. */
	public static void disableNetwork(Context context, String network) {
	}

	public static void disableLocationPermissionCheck() {
	}

	public static void initialize(Activity activity, String appKey, int adTypes) {
		// Every given type counts as loaded at once, unlike the SDK, which loads ads over the
		// network and reports through the loaded callbacks.
		loaded = adTypes;
	}

	public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
		interstitialCallbacks = callbacks;
	}

	public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
		rewardedVideoCallbacks = callbacks;
	}

	public static boolean isLoaded(int adType) {
		return (loaded & adType) != 0;
	}

	/** False when the type is not loaded; a shown ad is loaded again at once for the next show. */
	public static boolean show(Activity activity, int adType) {
		if (!isLoaded(adType))
			return false;
		InterstitialCallbacks interstitial = interstitialCallbacks;
		RewardedVideoCallbacks rewarded = rewardedVideoCallbacks;
		if (adType == INTERSTITIAL && interstitial != null) {
			// Shown and closed both come at once inside show, unlike the SDK, where closing waits
			// for the user.
			interstitial.onInterstitialShown();
			interstitial.onInterstitialClosed();
		} else if (adType == REWARDED_VIDEO && rewarded != null) {
			rewarded.onRewardedVideoShown();
			// No reward is set up for the app here: amount 0, no name.
			rewarded.onRewardedVideoFinished(0, null);
			rewarded.onRewardedVideoClosed(true);
		}
		return true;
	}
}
