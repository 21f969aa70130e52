// Stand-in for the NativeX monetization SDK (not to be had here; ad networks are not rebuilt): only
// the members NativeXImpl calls, plus giveRewards for a test. A session starts at once; a fetched
// placement is ready to show, and showing it calls the listener in the SDK's order.
package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;

import com.nativex.monetization.business.reward.Reward;
import com.nativex.monetization.communication.RedeemRewardData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.RewardListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MonetizationManager {
	private static String sessionAppId = null;
	private static int sessions = 0;
	private static RewardListener rewardListener = null;
	private static final Set<String> ready = new HashSet<String>();

	/**
	 * Ignores the flag, while the SDK turns its own logging on or off with it.
	 */
	public static void enableLogging(boolean enable) {
	}

	/**
	 * Always reports success before returning, unlike the SDK, which reaches its server and
	 * answers later.
	 */
	public static void createSession(Context context, String appId, SessionListener listener) {
		sessionAppId = appId;
		sessions++;
		listener.createSessionCompleted(true, true, "session " + sessions);
	}

	public static boolean isInitialized() {
		return sessionAppId != null;
	}

	public static void setRewardListener(RewardListener listener) {
		rewardListener = listener;
	}

	/** Only within a session; the stand-in's ads are videos with sound. */
	public static void fetchAd(Context context, String placement, OnAdEventV2 listener) {
		if (!isInitialized()) {
			listener.onEvent(AdEvent.ERROR, new AdInfo(placement, false), placement);
			return;
		}
		// No ad is downloaded; the placement is only marked ready.
		ready.add(placement);
		listener.onEvent(AdEvent.FETCHED, new AdInfo(placement, true), placement);
	}

	/** A ready placement is shown once: before display, then dismissed; otherwise an error. */
	public static void showReadyAd(Activity activity, String placement, OnAdEventV2 listener) {
		if (!ready.remove(placement)) {
			listener.onEvent(AdEvent.ERROR, new AdInfo(placement, false), placement);
			return;
		}
		AdInfo info = new AdInfo(placement, true);
		listener.onEvent(AdEvent.BEFORE_DISPLAY, info, placement);
		listener.onEvent(AdEvent.DISMISSED, info, placement);
	}

	public static void release() {
		sessionAppId = null;
		rewardListener = null;
		ready.clear();
	}

	/**
	 * Stand-in only: the real SDK redeems the rewards a user earned from its server. Here a test
	 * gives them; they reach the reward listener of the current session.
	 */
	public static void giveRewards(Reward... rewards) {
		if (isInitialized() && rewardListener != null)
			rewardListener.onRedeem(new RedeemRewardData(Arrays.asList(rewards)));
	}
}
