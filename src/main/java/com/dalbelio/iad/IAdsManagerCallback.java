/*
 * GameService registers one of these for each ad event code and passes the data on to the engine.
 */
package com.dalbelio.iad;

/** Receives the data of one ad event; IAdsManager.init takes one per event code. */
public interface IAdsManagerCallback {
	void callback(String data);
}
