// Stand-in for the Appodeal ad SDK (see Appodeal.java): a native ad; the adapter uses no member.
package com.appodeal.ads;

public interface NativeAd {
}
