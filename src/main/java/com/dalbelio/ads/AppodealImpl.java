/*
 * Adapts the Appodeal SDK to AdBase. The constructor takes the app key from the resource map,
 * refuses to go on without a valid one, and starts the SDK for interstitials and rewarded video.
 * Availability checks and shows go straight to Appodeal, and reports go back to the manager
 * through m_listener.notify: event 4 before an interstitial or video is shown, event 3 when a
 * video finishes.
 */
package com.dalbelio.ads;

import android.app.Activity;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;
import com.appodeal.ads.NonSkippableVideoCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.appodeal.ads.SkippableVideoCallbacks;
import com.dalbelio.iad.IAdsManager;

import java.util.List;
import java.util.Map;

public class AppodealImpl extends AdBase {

	private static final String TAG = "AppodealImpl";
	
	/**
	 * Replaced by the resource value in the constructor before any use.
	 */
	private String id_key= "YOUR_APPODEAL_APP_KEY";
	
	public AppodealImpl(Activity activiy, IAdsManager listener, Map<String, String> resources) {
		super(activiy,listener,TAG);
		
		 id_key = resources.get("appodeal_id");

		// if you have wrong keys you will have crush
		if (!valid(id_key)) {
			// The Error aborts construction; AdManager catches it through the reflective
			// constructor call and leaves appodeal out of its map, so every later appodeal call
			// returns its default.
			throw new Error("Appodeal fail , empty Keys");
		}

		// tested_ID comes from AdBase; when it is set, the SDK runs in test mode with its own
		// logging.
		if(tested_ID) {
			Appodeal.setTesting(true);
			Appodeal.setLogging(true); 
		}

		Appodeal.disableNetwork(m_context, "facebook");
		Appodeal.disableNetwork(m_context, "yandex");
		Appodeal.disableLocationPermissionCheck();
		// Only interstitial and rewarded video are requested here, after two networks are switched
		// off and the location permission check is disabled.
		Appodeal.initialize(m_context, id_key,Appodeal.INTERSTITIAL | Appodeal.REWARDED_VIDEO);
		// The callback fields are declared below but already hold their objects here, because Java
		// runs field initializers after the super call and before the rest of the constructor
		// body.
		Appodeal.setInterstitialCallbacks(interstitialCallback);
		Appodeal.setRewardedVideoCallbacks(rewardedVideoCallbacks);	
	}

	/**
	 * Only the finish event reaches the manager; the other events are just logged.
	 */
	private RewardedVideoCallbacks rewardedVideoCallbacks = new RewardedVideoCallbacks() {
		
		@Override
		public void onRewardedVideoShown() {
			log("onRewardedVideoShown");
		}
		
		@Override
		public void onRewardedVideoLoaded() {
			log("onRewardedVideoLoaded");
		}
		
		@Override
		public void onRewardedVideoFinished(int amount, String name) {
			log("onRewardedVideoFinished");
			
			// Event 3 carries the JSON built by makeJSON with amount 0; the amount and name given
			// by the SDK are not passed on.
			m_listener.notify(3, makeJSON("appodeal", "video",0));
		}
		
		@Override
		public void onRewardedVideoFailedToLoad() {
			log("onRewardedVideoFailedToLoad");
		}
		
		@Override
		public void onRewardedVideoClosed(boolean finished) {
			log("onRewardedVideoClosed");
		}
	};
	
	private NativeCallbacks nativeCallbacks = new NativeCallbacks() {
		
		@Override
		public void onNativeShown(NativeAd nativeAd) {
			log("onNativeShown");
		}
		
		@Override
		public void onNativeLoaded(List<NativeAd> nativeAds) {
			log("onNativeLoaded");
		}
		
		@Override
		public void onNativeFailedToLoad() {
			log("onNativeFailedToLoad");
		}
		
		@Override
		public void onNativeClicked(NativeAd nativeAd) {
			log("onNativeClicked");
		}
	};
	
	private NonSkippableVideoCallbacks nonSkippableVideoCallbacks = new NonSkippableVideoCallbacks() {

		@Override
		public void onNonSkippableVideoShown() {
			log("onNonSkippableVideoShown");
		}
		
		@Override
		public void onNonSkippableVideoLoaded() {
			log("onNonSkippableVideoLoaded");
		}
		
		@Override
		public void onNonSkippableVideoFinished() {
			log("onNonSkippableVideoFinished");
			
			m_listener.notify(3, makeJSON("appodeal", "video",0));
		}

		@Override
		public void onNonSkippableVideoFailedToLoad() {
			log("onNonSkippableVideoFailedToLoad");
		}
		
		@Override
		public void onNonSkippableVideoClosed(boolean finished) {
			log("onNonSkippableVideoClosed");
		}
	};

	private  SkippableVideoCallbacks skippableVideoCallbacks = new SkippableVideoCallbacks() {

		@Override
		public void onSkippableVideoShown() {
			log("onSkippableVideoShown");
		}
		
		@Override
		public void onSkippableVideoLoaded() {
			log("onSkippableVideoLoaded");
		}
		
		@Override
		public void onSkippableVideoFinished() {
			log("onSkippableVideoFinished");
			
			m_listener.notify(3, makeJSON("appodeal", "video",0));
		}
		
		@Override
		public void onSkippableVideoFailedToLoad() {
			log("onSkippableVideoFailedToLoad");
		}
		
		@Override
		public void onSkippableVideoClosed(boolean finished) {
			log("onSkippableVideoClosed");
		}
	};
	
	private InterstitialCallbacks interstitialCallback = new InterstitialCallbacks() {

		@Override
		public void onInterstitialShown() {
			log("onInterstitialShown");
		}
		
		@Override
		public void onInterstitialLoaded(boolean isPrecache) {
			log("onInterstitialLoaded "+isPrecache);
		}
		
		@Override
		public void onInterstitialFailedToLoad() {
			log("onInterstitialFailedToLoad");
		}
		
		@Override
		public void onInterstitialClosed() {
			log("onInterstitialClosed");
		}
		
		@Override
		public void onInterstitialClicked() {
			log("onInterstitialClicked");
		}
	};
	
	/**
	 * Left empty, so a resume forwarded by AdManager does nothing for this network.
	 */
	@Override
	public void onResume() {
		
	};

	/**
	 * True when the SDK has an interstitial cached; AdManager's "all" path uses this to pick the
	 * network it shows.
	 */
	@Override
	public boolean hasInterstitial() {
		return Appodeal.isLoaded(Appodeal.INTERSTITIAL);
	}

	@Override
	public void showInterstitial() {
		// Event 4, which the manager logs as turning music off, goes out before the show so the
		// host can react first.
		m_listener.notify(4,"appodeal");
		Appodeal.show(m_context, Appodeal.INTERSTITIAL);
	}


	@Override
	public boolean hasVideo() {
		// Checks rewarded, then non-skippable, then skippable video and stops at the first loaded
		// type.
		boolean ret = Appodeal.isLoaded(Appodeal.REWARDED_VIDEO);

		if(ret == false)
			ret = Appodeal.isLoaded(Appodeal.NON_SKIPPABLE_VIDEO);

		if(ret == false)
			ret = Appodeal.isLoaded(Appodeal.SKIPPABLE_VIDEO);

		return ret; 
	}

	
	@Override
	public void showVideo() {

		m_listener.notify(4,"appodeal");

		// Rewarded video is shown when loaded; otherwise the call falls through to the skippable
		// type.
		if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
			Appodeal.show(m_context, Appodeal.REWARDED_VIDEO);
		} else {
			if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
				Appodeal.show(m_context, Appodeal.REWARDED_VIDEO);
			} else {
				Appodeal.show(m_context, Appodeal.SKIPPABLE_VIDEO);
			}
		}
	}

}
