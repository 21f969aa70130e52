// Stand-in for the game engine's Java side (not in these sources): the real class passes calls on
// to the native engine's common thread. Here it is a native method, a no-op under Robolectric.
package com.dalbelio.openframeworks;

public class OFAndroidApp {
	public static native void playerCompleted_onCommonThread(long nativePlayer);
}
