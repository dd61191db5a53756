// Stand-in for the Audience Network SDK (com.facebook.android:audience-network-sdk 6.7.0, not served here): only the members the adapters use.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
