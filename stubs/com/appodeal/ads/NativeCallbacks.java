// Stand-in for the Appodeal ad SDK (see Appodeal.java): native ad callbacks.
package com.appodeal.ads;

import java.util.List;

public interface NativeCallbacks {
	void onNativeLoaded(List<NativeAd> nativeAds);

	void onNativeFailedToLoad();

	void onNativeShown(NativeAd nativeAd);

	void onNativeClicked(NativeAd nativeAd);
}
