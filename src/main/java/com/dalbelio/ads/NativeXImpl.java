/*
 * Adapts the NativeX monetization SDK to AdBase for one offer placement. Construction checks the
 * app id and calls onResume, which opens a session; a successful session fetches an ad for
 * m_event. SDK events then set or clear m_eventIsAvailable, which hasOffer reports, and a
 * dismissed ad clears the flag and is fetched again. Redeemed rewards are summed and passed to
 * addPoints, which notifies the manager.
 */
package com.dalbelio.ads;

import android.app.Activity;

import com.dalbelio.iad.IAdsManager;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.business.reward.Reward;
import com.nativex.monetization.communication.RedeemRewardData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.RewardListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;

import java.util.List;
import java.util.Map;

public class NativeXImpl extends AdBase {
	
	private static final String TAG = "NativeXImpl";
	
	/**
	 * Set on FETCHED, cleared on DISMISSED and when an offer is shown; hasOffer also needs the SDK
	 * to be initialized.
	 */
	boolean m_eventIsAvailable= false;
	/**
	 * The one placement fetched after a session and shown by showOffer; DISMISSED refetches
	 * whatever placement the event names.
	 */
	private final String m_event = "Store Open";
	private String m_app_id =  "YOUR_NATIVEX_APP_ID";

	public NativeXImpl(Activity activiy, IAdsManager listener, Map<String, String> resources) {
		super(activiy,listener,TAG);
		
		String app_id = resources.get("nativex_app_id");

		// An Error here makes AdManager skip this network, as with AppodealImpl.
		if (!valid(app_id)) {
			throw new Error("NativeX fail Keys");
		}
		
		log("NativeXImpl app_id: " + app_id );
		
		// When tested_ID is set, the initial m_app_id value is kept and the resource id is only
		// logged.
		if(!tested_ID) {
			m_app_id = app_id;
		}
		
		// Enable logging to see debugging messages in logcat logs
		if(DEBUG) {
			MonetizationManager.enableLogging(true);
		} else {
			MonetizationManager.enableLogging(false);
		}
		
		// Opens the first session; the listener fields are already set at this point because field
		// initializers run before the constructor body.
		onResume();
	}
	
	/**
	 * Calls AdBase's spendPoints_ and then addPoints_, then notifies: event 3 when
	 * isBonusVideoHint is true, even for 0 points, otherwise event 1 only for a nonzero amount, so
	 * 0 points with no hint sends nothing.
	 */
	void addPoints(int point) {
		log("addPoint points:"+point);
		
		spendPoints_();
		addPoints_(point);
		
		if(isBonusVideoHint())
			m_listener.notify(3, makeJSON("nativex", "video",point));
		else
		if (point != 0) {
			m_listener.notify(1, "bonus_nativex");
		}		
	}

	final SessionListener sessionListener = new SessionListener() {
		
		@Override
		public void createSessionCompleted(boolean hasSucceeded, boolean result, String requestId) {
			if (hasSucceeded){
				log( "createSessionCompleted: ok");
				// The first fetch happens only after a successful session; a failed one is logged
				// and nothing is fetched until the next onResume.
				MonetizationManager.fetchAd(m_context, m_event, onAdEventV2);
		    } else {
		    	log("Oh no! Something isn't set up correctly - re-read the documentation or ask customer support for help https://selfservice.nativex.com/Help");
			}		
		}
	};

	
	final RewardListener rewardListener = new RewardListener() {
		@Override
		public void onRedeem(RedeemRewardData rewardData) {
			log("onRedeem");
			// An empty list sums to 0, and addPoints still runs with 0.
			List<Reward> rewards = rewardData.getRewards();
			
			double points = 0;
			
			for (Reward r : rewards) {
				log( "Reward: rewardName:" + r.getRewardName() + 
						" rewardId:" + r.getRewardId() +  
						" amount:" + Double.toString(r.getAmount()) 
						);
				
				// The amounts are summed as doubles and narrowed to int once: 2.7 then 1.6 give 4.
				points += r.getAmount();
			}
			addPoints((int) points);
		}
	};
	
	final OnAdEventV2 onAdEventV2 = new OnAdEventV2() {
		@Override
		public void onEvent(AdEvent event, AdInfo adInfo, String placement) {
			
			log("onEvent: " + event.name() + "   " + placement);
			
			switch (event){
				case FETCHED:
				{
					// Any fetched placement sets the single flag, not only m_event.
					adIsAvailable(adInfo.getPlacement());
					break;
				}
				case BEFORE_DISPLAY:
				{
					// Event 4 is sent only for ads that will play audio.
					if (adInfo.willPlayAudio()){					
						m_listener.notify(4,"nativex");
					}
					break;
				}
				case DISMISSED:
				{
					adIsNotAvailable(adInfo.getPlacement());
					// Fetching again right after a dismissal lets hasOffer turn true once the next
					// FETCHED arrives.
					MonetizationManager.fetchAd(m_context, adInfo.getPlacement() , onAdEventV2);
					break;
				}
				case ERROR:
				{
					log( "Error: " + placement);
					break;
				}
				default: {
				}
			}
		}
	};
		
	
	public void adIsAvailable( String adName) {
		log( "Ad for placement ready: " + adName);
		m_eventIsAvailable = true;
	}

	public void adIsNotAvailable( String adName) {
		log( "Ad is not available for placement: " + adName);
		m_eventIsAvailable = false;
	}	
	
	@Override
	public boolean hasOffer() {		
		return MonetizationManager.isInitialized() && m_eventIsAvailable;			
	}

	@Override
	public void showOffer() {
	    // Cleared before showing, so hasOffer answers false until the next FETCHED.
	    m_eventIsAvailable = false;
	    MonetizationManager.showReadyAd(m_context, m_event, onAdEventV2);
	}

	@Override
	public void onDestroy() {
		log( "onDestroy");

		// Release the resources used by SDK
		MonetizationManager.release();		
	}


	/**
	 * Runs from the constructor and again on each resume forwarded by AdManager, so every resume
	 * opens a new session and, once it succeeds, starts another fetch.
	 */
	@Override
	public void onResume() {
		log( "onResume");
		
		// Initialize the SDK
		MonetizationManager.createSession(m_context, m_app_id, sessionListener);
		MonetizationManager.setRewardListener(rewardListener);	
		
		log("NativeXImpl:ok");	

	}

}
