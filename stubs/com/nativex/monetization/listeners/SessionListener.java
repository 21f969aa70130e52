// Stand-in for the NativeX monetization SDK (see MonetizationManager.java): session listener.
package com.nativex.monetization.listeners;

public interface SessionListener {
	void createSessionCompleted(boolean hasSucceeded, boolean result, String requestId);
}
