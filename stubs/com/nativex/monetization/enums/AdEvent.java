// Stand-in for the NativeX monetization SDK (see MonetizationManager.java): the ad events it reports.
package com.nativex.monetization.enums;

public enum AdEvent {
	FETCHED, BEFORE_DISPLAY, DISMISSED, ERROR
}
