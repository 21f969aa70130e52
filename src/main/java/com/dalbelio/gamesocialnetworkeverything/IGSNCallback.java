/*
 * GameService's implementation passes the boolean to the engine through a native call.
 */
package com.dalbelio.gamesocialnetworkeverything;

/** Hears whether a sign-in to the game services succeeded. */
public interface IGSNCallback {
	void callback(boolean result);
}
