/*
 * A public surface for analytics: purchase-related key names, an event enum, init overloads and
 * lifecycle hooks. Every method body here is empty, so calls record nothing and the Event
 * overloads just return.
 */
package com.dalbelio.iAnalytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.HashMap;

public class AnalyticsEverething {
	static final public String PurchaseData = "PurchaseData";
	static final public String DataSignature = "DataSignature";
	static final public String InAppName = "InAppName";
	static final public String InAppCurrency = "InAppCurrency";
	static final public String InAppPrice = "InAppPrice";

	public void init(Activity mMainActivity, HashMap<String, Object>param) {

	}
	
	public void init(Context mMainActivity, Application currentApp, HashMap<String, Object>param) {
		
	}
	
	public void init(Context mMainActivity, HashMap<String, Object> param) {

	}

	public void init(HashMap<String, Object> param) {

	}

	public void onPause(Activity mMainActivity) {

	}

	public void onResume(Activity mMainActivity) {

	}

	public void onStop(Activity mMainActivity) {

	}

	static public enum Events {
		EVENT_BUY_INAPP,
	}

	/**
	 * Both Event overloads return false for any arguments.
	 */
	public boolean Event(Events event, HashMap<String, String> param) {
		return false;
	}

	public boolean Event(String event, String param) {
		return false;
	}
}
