// Stand-in for the InMobi SDK's ad listeners (com.inmobi.monetization:inmobi-ads 9.2.1, not served here): only the members the adapters use.
package com.inmobi.ads.listeners

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.InMobiInterstitial

abstract class BannerAdEventListener {
    open fun onAdClicked(inMobiBanner: InMobiBanner, map: Map<Any, Any>) {}
    open fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {}
    open fun onAdFetchSuccessful(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {}
    open fun onAdFetchFailed(inMobiBanner: InMobiBanner, adRequestStatus: InMobiAdRequestStatus) {}
    open fun onAdLoadFailed(inMobiBanner: InMobiBanner, adRequestStatus: InMobiAdRequestStatus) {}
}

abstract class InterstitialAdEventListener {
    open fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {}
    open fun onAdFetchSuccessful(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {}
    open fun onAdFetchFailed(inMobiInterstitial: InMobiInterstitial, adRequestStatus: InMobiAdRequestStatus) {}
    open fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {}
    open fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {}
    open fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>) {}
    open fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {}
    open fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, adRequestStatus: InMobiAdRequestStatus) {}
    open fun onRewardsUnlocked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>) {}
}
