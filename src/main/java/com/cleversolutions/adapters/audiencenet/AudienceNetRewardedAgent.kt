/*
 * Loads and shows an Audience Network rewarded video, optionally from bid markup, and maps its
 * callbacks to mediation events. One field holds the ad, set when the request runs on the main
 * thread; dispose, close and error destroy it and clear the field. Caching, readiness and showing
 * all read that field. Unlike the interstitial, the impression callback raises the shown event,
 * and a completed video raises onAdCompleted.
 */
package com.cleversolutions.adapters.audiencenet

import com.cleversolutions.ads.mediation.MediationAgent
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener

internal class AudienceNetRewardedAgent(
    private val placementId: String,
    private val bid: String?
) : MediationAgent(), RewardedVideoAdListener {

    private var rewardedVideoAd: RewardedVideoAd? = null

    override fun getVersionInfo(): String = "6.7.0"

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(rewardedVideoAd)
        rewardedVideoAd = null
    }

    /**
     * Being cached also needs a held ad object, which a close or an error removes.
     */
    override fun isAdCached(): Boolean = super.isAdCached() && rewardedVideoAd != null

    override fun isAdReady(): Boolean = super.isAdReady() && checkAdReadyMainThread()

    override fun isAdReadyMainThread(): Boolean {
        val videoAd = rewardedVideoAd
        // A loaded ad that has been invalidated counts as not ready.
        return videoAd != null && videoAd.isAdLoaded && !videoAd.isAdInvalidated
    }

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        val ad = RewardedVideoAd(findActivity(), placementId)
        rewardedVideoAd = ad
        val config = ad.buildLoadAdConfig()
            .withAdListener(this)
        bid?.let {
            config.withBid(it)
            warning("Request with bid: $it")
        }
        ad.loadAd(config.build())
    }

    override fun showAd() {
        // Throws if a close or an error has already cleared the ad.
        rewardedVideoAd!!.show()
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is RewardedVideoAd) target.destroy()
    }

    override fun onAdLoaded(ad: Ad) = onAdLoaded()

    override fun onRewardedVideoClosed() {
        destroyMainThread(rewardedVideoAd)
        rewardedVideoAd = null
        onAdClosed()
    }

    override fun onError(ad: Ad, error: AdError?) {
        destroyMainThread(rewardedVideoAd)
        rewardedVideoAd = null
        // A null error is reported without the 180f argument that real errors pass.
        if (error == null) onAdFailedToLoad("Error is NULL")
        else onAdFailedToLoad("${error.errorMessage} Code ${error.errorCode}", 180f)
    }

    override fun onRewardedVideoCompleted() = onAdCompleted()

    override fun onAdClicked(ad: Ad) = onAdClicked()

    override fun onLoggingImpression(ad: Ad) = onAdShown()
}
