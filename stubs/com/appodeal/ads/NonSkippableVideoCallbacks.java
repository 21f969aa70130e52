// Stand-in for the Appodeal ad SDK (see Appodeal.java): non-skippable video callbacks.
package com.appodeal.ads;

public interface NonSkippableVideoCallbacks {
	void onNonSkippableVideoLoaded();

	void onNonSkippableVideoFailedToLoad();

	void onNonSkippableVideoShown();

	void onNonSkippableVideoFinished();

	void onNonSkippableVideoClosed(boolean finished);
}
