// Stand-in for the NativeX monetization SDK (see MonetizationManager.java): ad event listener.
package com.nativex.monetization.listeners;

import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.mraid.AdInfo;

public interface OnAdEventV2 {
	void onEvent(AdEvent event, AdInfo adInfo, String placement);
}
