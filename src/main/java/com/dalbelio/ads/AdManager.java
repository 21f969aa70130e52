/*
 * Puts a set of ad network adapters behind one IAdsManager. init stores the activity, the resource
 * map and the callback map, then starts an InitAds task. That task waits 30 seconds, builds each
 * adapter by reflection through findAndInitAds, and sets isInit once the last one is in m_ads.
 * Until then every query returns its default and every action returns at once. Callers name a
 * network by its key, or by "all" to use the first adapter that reports content, while lifecycle
 * calls go to every adapter and adapters report back through notify.
 */
package com.dalbelio.ads;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dalbelio.iad.IAdsManager;
import com.dalbelio.iad.IAdsManagerCallback;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class AdManager implements IAdsManager {

	/**
	 * The has and show methods match this case-insensitively, so "All" and "ALL" work too;
	 * getPoints and spendPoints do not treat it specially, so for them it finds nothing.
	 */
	public static final String ALL = "all";
		
	/**
	 * Keys under which adapters are stored in m_ads and which callers pass as id; a key is present
	 * only if findAndInitAds succeeded for it, and lookups by these keys are case-sensitive.
	 */
	public static final String ADS = "admob";
	public static final String APPODEAL = "appodeal";
	public static final String ADTOAPP = "adtoapp";
	public static final String TAPJOY = "tapjoy";
	public static final String APPLOVIN = "applovin";
	public static final String APPLIFIER = "applifier";
	public static final String APPSPONSOR = "appsponsor";  
	public static final String HEYZAP = "heyzap";
	public static final String ADGATEMEDIA = "adgatemedia"; 
	public static final String AMAZONE = "amazone";
	public static final String OFFERTORO = "offertoro";
	public static final String SUPERSONIC = "supersonic";
	public static final String NATIVEX = "nativex";
	
    /**
     * Milliseconds InitAds sleeps before loading adapters: 30000 ms is 30 seconds, during which
     * isInit stays false and every call returns its default.
     */
    private static final long WAIT_TIME = 30000;

	private static final String TAG = "AdManager";
	
	/**
	 * Resource map from init, passed to every adapter constructor, which reads its own keys such
	 * as appodeal_id or nativex_app_id from it.
	 */
	Map<String, String> mResources;
	
	/**
	 * Network key to adapter, filled by findAndInitAds during InitAds and never cleared here, so a
	 * network whose constructor failed is simply absent.
	 */
	Map<String,AdBase>	m_ads = new HashMap<String,AdBase>();
	/**
	 * Event number to callback, set by init; notify reads it without a null check, so init must
	 * run before any adapter can call notify.
	 */
	Map<Integer, IAdsManagerCallback> mCallbacks = null;
	Activity 		   mMainActivity = null;
	/**
	 * Every public call checks this first; it turns true only at the end of the UI-thread batch in
	 * InitAds, so a call that sees true finds every load already attempted.
	 */
	volatile Boolean   isInit = false;	
	
    /**
     * Loads com.dalbelio.ads.<name> by reflection, so the class needs a public (Activity,
     * IAdsManager, Map) constructor. On any failure the key is left out of m_ads, and later calls
     * for that id return defaults.
     */
    private void findAndInitAds(String name, String key) {
    	try {
    		Log.e(TAG, name+" start");
    		// The simple name is appended to this package, so "AppodealImpl" loads the
    		// AppodealImpl class beside this one; a class that does not extend AdBase fails the
    		// cast below and is skipped like any other failure.
    		Class<?> adClass = Class.forName("com.dalbelio.ads."+name);
    	    Constructor<?> ctor = adClass.getConstructor(Activity.class, IAdsManager.class, Map.class);
    	    AdBase ad = (AdBase)ctor.newInstance(mMainActivity, this, mResources);
    	    m_ads.put(key, ad);
    	    Log.e(TAG, name+" end");
    	} catch (Exception e) {
    		// Constructor.newInstance wraps whatever the constructor throws, Errors included, in
    		// InvocationTargetException, so the cause is unwrapped to log the adapter's own
    		// message, such as the missing-key Error from AppodealImpl.
    		Throwable cause = e.getCause() != null ? e.getCause() : e;
    		Log.e(TAG, name+" error " + cause.getMessage());
    	}
	}
		      
	/**
	 * Asks the adapter under id for its points of the given type; the answer is 0 before
	 * initialization, for an unknown id, or when the adapter throws.
	 */
	@Override
	public int getPoints(String id, String type) {
		log("getPoints:"+type);
		synchronized (isInit) {
			if(isInit == false)
				return 0;
		}
		
		int ret = 0;

		AdBase ad = m_ads.get(id);
		if(ad != null) {
			try{
				ret = ad.getPoints(type);
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			log("getPoints:"+type+" is null");
		}
	
    	 return ret;
	}

	/**
	 * Tells whether the named adapter, or with "all" any adapter, has an interstitial ready; false
	 * before initialization, for an unknown id, or when the adapter throws.
	 */
	@Override
	public boolean hasInterstitial(String id) {
		log("hasInterstitial "+id);
		synchronized (isInit) {
			if(isInit == false)
				return false;
		}
		
		// With "all" the adapters are polled in HashMap order, not load order, and the first true
		// ends the loop; an adapter that throws is logged and skipped.
		if(id.toLowerCase().compareTo(ALL) == 0) {
			 Iterator<Entry<String, AdBase>> it = m_ads.entrySet().iterator();
			    while (it.hasNext()) {
			        Map.Entry<String, AdBase> pair = it.next();
			        try {
			        	if(pair.getValue().hasInterstitial())
			        		return true;
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
			    }
			
			    return false;
		}

		boolean ret = false;
		
		AdBase ad = m_ads.get(id);
		if(ad != null)
			try {
				ret = ad.hasInterstitial();
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		return ret;
	}

	/**
	 * Same lookup rules as hasInterstitial, applied to offers.
	 */
	@Override
	public boolean hasOffer(String id) {
		log("hasOffer "+id);
		synchronized (isInit) {
			if(isInit == false)
				return false;
		}
		
		if(id.toLowerCase().compareTo(ALL) == 0) {
			 Iterator<Entry<String, AdBase>> it = m_ads.entrySet().iterator();
			    while (it.hasNext()) {
			        Map.Entry<String, AdBase> pair = it.next();
			        try {
			        	if(pair.getValue().hasOffer())
			        		return true;
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
			    }
			
			    return false;
		}

		boolean ret = false;
		
		AdBase ad = m_ads.get(id);
		if(ad != null)
			try {
				ret = ad.hasOffer();
			} catch (Exception e) {
				e.printStackTrace();
			};
		
		return ret;
	}

	/**
	 * Same lookup rules as hasInterstitial, applied to video.
	 */
	@Override
	public boolean hasVideo(String id) {
		log("hasVideoExact "+id+" not only appodeal");
		synchronized (isInit) {
			if(isInit == false)
				return false;
		}
		
		if(id.toLowerCase().compareTo(ALL) == 0) {
			 Iterator<Entry<String, AdBase>> it = m_ads.entrySet().iterator();
			    while (it.hasNext()) {
			        Map.Entry<String, AdBase> pair = it.next();
			        try {
			        	if(pair.getValue().hasVideo())
			        		return true;
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
			    }
			
			    return false;
		}

		boolean ret = false;
		
		AdBase ad = m_ads.get(id);
		if(ad != null)
			try {
				ret = ad.hasVideo();
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		return ret;
	}

	/**
	 * The activity must stay usable after this call, since adapters are built with it and the show
	 * methods post their work to its UI thread.
	 */
	@Override
	public void init(Activity activity, Map<String, String> resources, Map<Integer, IAdsManagerCallback> callbacks) {
		mMainActivity 		= activity;
		mCallbacks  		= callbacks;
		mResources           = resources;
		Log.e(TAG,"init");
		
		// Returns at once; adapters appear only after the 30-second wait, and each further init
		// call starts another task that loads every adapter again into the same map.
		new InitAds().execute();
	}

	/**
	 * Writes only when AdBase.DEBUG is set, while the init and reflection messages in this class
	 * go to Log.e every time.
	 */
	void log (String txt) {
		if(AdBase.DEBUG) Log.e(TAG, txt);
	}

	/**
	 * Entry point for adapters: event 1 is logged as a bonus check, 2 as a music settings update,
	 * 3 as the end of a shown ad and 4 as turning music off. Only the callback registered for that
	 * number runs, and an event without one is dropped.
	 */
	@Override
	public void notify(int event, String data) {
		
		if(AdBase.DEBUG) {
			switch (event) {
			case 1:
				log("notify FORCE_CHECK_BONUS data="+data);
				break;
			case 2:
				log("notify force update music settings data="+data);
				break;
			case 3:
				log("notify end show ad data="+data);
				break;
			case 4:
				log("notify turn music off data="+data);
				break;
			}
		}
		
		IAdsManagerCallback call = mCallbacks.get(event);
		if(call != null) {
			call.callback(data);
		}
	}

	/**
	 * Offers the back press to each adapter in HashMap order and stops at the first that consumes
	 * it, so at most one adapter handles it; false tells the host to handle it itself.
	 */
	@Override
	public boolean onBackPressed() {
		log("onBackPressed");
		synchronized (isInit) {
			if(isInit == false)
				return false;
		}
		 Iterator<Entry<String, AdBase>> it = m_ads.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<String, AdBase> pair = it.next();
		        try {
		        	if(pair.getValue().onBackPressed())
		        		return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		
		    return false;
	}

	/**
	 * Forwards the call to every adapter, logging and skipping any that throws so the rest are
	 * still reached; nothing is forwarded before initialization finishes.
	 */
	@Override
	public void onDestroy() {
		log("onDestroy");
		synchronized (isInit) {
			if(isInit == false)
				return;
		}
		 Iterator<Entry<String, AdBase>> it = m_ads.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<String, AdBase> pair = it.next();
		        try {
		        	pair.getValue().onDestroy();
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }

	}

	/**
	 * Same fan-out as onDestroy.
	 */
	@Override
	public void onPause() {
		log("onPause");
		synchronized (isInit) {
			if(isInit == false)
				return;
		}
		 Iterator<Entry<String, AdBase>> it = m_ads.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<String, AdBase> pair = it.next();
		        try {
		        	pair.getValue().onPause();
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }

	}

	/**
	 * Same fan-out as onDestroy; NativeXImpl answers by opening a new session, while AppodealImpl
	 * does nothing.
	 */
	@Override
	public void onResume() {
		log("onResume");
		synchronized (isInit) {
			if(isInit == false)
				return;
		}
		 Iterator<Entry<String, AdBase>> it = m_ads.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<String, AdBase> pair = it.next();
		        try {
		        	pair.getValue().onResume();
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }

	}

	@Override
	public void onStart() {
		log("onStart");
		synchronized (isInit) {
			if(isInit == false)
				return;
		}
		 Iterator<Entry<String, AdBase>> it = m_ads.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<String, AdBase> pair = it.next();
		        try {
		        	pair.getValue().onStart();
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }

	}

	@Override
	public void onStop() {
		log("onStop");
		synchronized (isInit) {
			if(isInit == false)
				return;
		}
		 Iterator<Entry<String, AdBase>> it = m_ads.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<String, AdBase> pair = it.next();
		        try {
		        	pair.getValue().onStop();
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
	
	}

	@Override
	public void showDebug() {
		
	}

	/**
	 * isInit is checked on the calling thread, but the lookup and show run on the UI thread, so
	 * the adapter is chosen when the Runnable runs.
	 */
	@Override
	public void showInterstitial(String id, final String event) {
		log("showInterstitial : "+id+" : "+event);
		synchronized (isInit) {
			if(isInit == false)
				return;
		}
		final String ad = id;
		mMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// With "all" only the first adapter reporting an interstitial is shown; if none
				// reports one, nothing is shown and the caller is not told.
				if(ad.toLowerCase().compareTo(ALL) == 0) {
					 Iterator<Entry<String, AdBase>> it = m_ads.entrySet().iterator();
					    while (it.hasNext()) {
					        Map.Entry<String, AdBase> pair = it.next();
					        try {
					        	if(pair.getValue().hasInterstitial()) {
					        		pair.getValue().showInterstitialBase(event);
					        		return;
					        	}
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    				}
					    }
					    return;
				}

				// An exact id is shown without asking hasInterstitial first, so whether anything
				// appears is left to the adapter's showInterstitialBase.
				AdBase adbase = m_ads.get(ad);
				if(adbase != null) {
					try {
						adbase.showInterstitialBase(event);
					} catch (Exception e) {
						e.printStackTrace();
					};		
				}
			}
		});

	}

	/**
	 * Same threading and selection rules as showInterstitial, applied to offers.
	 */
	@Override
	public void showOffer(String id, final String event) {
		log("showAd : "+id+" : "+event);
		synchronized (isInit) {
			if(isInit == false)
				return;
		}
		final String ad = id;
		mMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(ad.toLowerCase().compareTo(ALL) == 0) {
					 Iterator<Entry<String, AdBase>> it = m_ads.entrySet().iterator();
					    while (it.hasNext()) {
					        Map.Entry<String, AdBase> pair = it.next();
					        try {
					        	if(pair.getValue().hasOffer()) {
					        		pair.getValue().showOfferBase(event);
					        		return;
					        	}
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    				}
					    }
					    return;
				}

				AdBase adbase = m_ads.get(ad);
				if(adbase != null) {
					try {
						adbase.showOfferBase(event);
					} catch (Exception e) {
						e.printStackTrace();
					};		
				}
			}
		});

	}

	/**
	 * Same threading and selection rules as showInterstitial, applied to video.
	 */
	@Override
	public void showVideo(String id, final String event) {
		log("showInterstitial : "+id+" : "+event+" not only appodeal");
		synchronized (isInit) {
			if(isInit == false)
				return;
		}
		final String ad = id;
		mMainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(ad.toLowerCase().compareTo(ALL) == 0) {
					 Iterator<Entry<String, AdBase>> it = m_ads.entrySet().iterator();
					    while (it.hasNext()) {
					        Map.Entry<String, AdBase> pair = it.next();
					        try {
					        	if(pair.getValue().hasVideo()) {
					        		pair.getValue().showVideoBase(event);
					        		return;
					        	}
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    				}
					    }
					    return;
				}

				AdBase adbase = m_ads.get(ad);
				if(adbase != null) {
					try {
						adbase.showVideoBase(event);
					} catch (Exception e) {
						e.printStackTrace();
					};		
				}
			}
		});

	}

	/**
	 * Unknown ids, calls before initialization and adapter exceptions all end here without any
	 * result reaching the caller.
	 */
	@Override
	public void spendPoints(String id, String type) {
		log("spendPoints"+type);
		synchronized (isInit) {
			if(isInit == false)
				return;
		}
		
		AdBase ad = m_ads.get(id);
		if(ad != null) {
			try {
				ad.spendPoints(type);
			} catch (Exception e) {
				e.printStackTrace();
			};		
		}
	}
	
	/**
	 * Runs the delayed adapter loading; init starts it with no parameters.
	 */
	class InitAds extends AsyncTask<Runnable, Void, Void> {

		protected Void doInBackground(Runnable... params) {
			
			Log.e(TAG, "start init ads wait");

            try {
                // An interrupt cuts the wait short and loading starts at once.
                Thread.sleep(WAIT_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

			Log.e(TAG, "start init ads");               

            // These two adapters are constructed on this background thread and the rest on the UI
            // thread below; moving one across changes the thread its SDK setup runs on.
            findAndInitAds("AdtoAppImpl", ADTOAPP);
            findAndInitAds("AppodealImpl", APPODEAL);
            
            // isInit is set inside this Runnable after the last load, and the two background loads
            // finish before it is posted, so the flag turns true only after every adapter has been
            // attempted.
            mMainActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					findAndInitAds("TapjoyImpl", TAPJOY);
		            findAndInitAds("ApplovinImpl", APPLOVIN);
		            findAndInitAds("ApplifierImpl", APPLIFIER);
		            findAndInitAds("AppSponsorImpl", APPSPONSOR);
		            findAndInitAds("HeyzapImpl", HEYZAP);
		            findAndInitAds("AmazonImpl", AMAZONE);
		            // OfferToroImpl is loaded only on API level 14 and up; on older devices its
		            // key stays absent and calls for it return defaults.
		            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		            	findAndInitAds("OfferToroImpl", OFFERTORO);  
		            findAndInitAds("AdGateMediaImpl", ADGATEMEDIA);  
		            findAndInitAds("SupersonicImpl", SUPERSONIC);
		            findAndInitAds("NativeXImpl", NATIVEX);
		            
		            synchronized (isInit) {
		            	isInit = true;
					}
				}
			});

            return null;
	    }
	}
	
}
