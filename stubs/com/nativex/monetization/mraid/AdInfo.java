// Stand-in for the NativeX monetization SDK (see MonetizationManager.java): what is known of an ad.
package com.nativex.monetization.mraid;

public class AdInfo {
	private final String placement;
	private final boolean willPlayAudio;

	public AdInfo(String placement, boolean willPlayAudio) {
		this.placement = placement;
		this.willPlayAudio = willPlayAudio;
	}

	public String getPlacement() {
		return placement;
	}

	public boolean willPlayAudio() {
		return willPlayAudio;
	}
}
