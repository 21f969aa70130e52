/*
 * Forwards analytics calls to the YandexMetrica library: init activates it, onPause and onResume
 * report activity lifecycle, and Event reports only an in-app purchase, as a "buyInApp" event with
 * a hand-built JSON string.
 */
package com.dalbelio.Metrica;

import android.app.Activity;
import android.content.Context;

import com.dalbelio.iAnalytics.AnalyticsEverething;
import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;

public class YandexMetricaImpl extends AnalyticsEverething {
	private final static String TAG = "Metrica";
	private void Log(String msg) {
	}
	
	/**
	 * Returns false only for a null event; any other event returns true even when nothing is
	 * reported.
	 */
	@Override
	public boolean Event(Events event, HashMap<String, String> data) {
		if (event == null) {
			return false;
		}
		switch (event) {
		case EVENT_BUY_INAPP:
			if (data.containsKey("InAppName")) {
				// Price stays 0.0 when "InAppPrice" is absent; a non-numeric value makes
				// parseFloat throw NumberFormatException.
				float price = 0.0f;
				if (data.get("InAppPrice") != null) {
					price = Float.parseFloat(data.get("InAppPrice"));
				}
				// A missing currency is written as the text null, because string concatenation
				// turns null into "null".
				final String eventJson = "{\"" + "InAppName" + "\":\"" + data.get("InAppName").toLowerCase() + "\", " +
						"\"" + "InAppPrice" + "\":\"" + price + "\"," + "\"" + "InAppCurrency" + "\":" + "\"" + data.get("InAppCurrency") + "\"}";
				YandexMetrica.reportEvent("buyInApp", eventJson);
			}
			break;

		default:
			break;
		}
		
		return true;
	}

	@Override
	public void init(HashMap<String, Object> config) {
		// Expects "applicationID" to hold a String and "Context" to hold a Context.
		String ApiKey = (String) config.get("applicationID");
		YandexMetrica.activate((Context) config.get("Context"), ApiKey);
	}
	
	@Override
	public void onPause(Activity activity) {
		Log ("onPause");
		YandexMetrica.onPauseActivity(activity);
	}
	
	@Override
	public void onResume(Activity activity) {
		Log ("onResume");
		YandexMetrica.onResumeActivity(activity);
	}
}
