// Stand-in for the Audience Network SDK (com.facebook.android:audience-network-sdk 6.7.0, not served here): only the members the adapters use.
// Java, so that Kotlin implementers may override with either Ad or Ad? (platform types).
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
