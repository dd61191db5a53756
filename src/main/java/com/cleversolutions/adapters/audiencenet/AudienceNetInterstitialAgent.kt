/*
 * Loads and shows an Audience Network interstitial, optionally from bid markup, and passes its
 * listener callbacks on as mediation agent events. The ad object is created on the main thread and
 * kept in one field. Dispose, dismissal and error destroy it and clear the field, so readiness and
 * showing depend on the field still being set.
 */
package com.cleversolutions.adapters.audiencenet

import com.cleversolutions.ads.mediation.MediationAgent
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

internal class AudienceNetInterstitialAgent(
    private val placementId: String,
    private val bid: String?
) : MediationAgent(), InterstitialAdListener {

    private var interstitialAd: InterstitialAd? = null

    override fun getVersionInfo(): String = "6.7.0"

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(interstitialAd)
        interstitialAd = null
    }

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        val ad = InterstitialAd(findActivity(), placementId)
        interstitialAd = ad
        val config = ad.buildLoadAdConfig()
            .withAdListener(this)
        // With a null bid the ad loads as a plain placement request.
        bid?.let {
            config.withBid(it)
            warning("Request with bid: $it")
        }
        ad.loadAd(config.build())
    }

    override fun showAd() {
        // Throws if no ad is held, for example after a dismissal or error has cleared the field.
        interstitialAd!!.show()
    }

    override fun isAdReady(): Boolean = super.isAdReady() && checkAdReadyMainThread()

    override fun isAdReadyMainThread(): Boolean {
        val ad = interstitialAd
        // An ad that loaded but was later invalidated counts as not ready.
        return ad != null && ad.isAdLoaded && !ad.isAdInvalidated
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is InterstitialAd) target.destroy()
    }

    override fun onAdLoaded(ad: Ad) = onAdLoaded()

    override fun onInterstitialDisplayed(ad: Ad) = onAdShown()

    override fun onInterstitialDismissed(ad: Ad) {
        destroyMainThread(interstitialAd)
        interstitialAd = null
        onAdClosed()
    }

    override fun onError(ad: Ad, error: AdError?) {
        destroyMainThread(interstitialAd)
        interstitialAd = null
        // A null error is reported without the 180f argument that the normal path passes.
        if (error == null) onAdFailedToLoad("Error is NULL")
        else onAdFailedToLoad("${error.errorMessage} Code ${error.errorCode}", 180f)
    }

    override fun onAdClicked(ad: Ad) = onAdClicked()

    override fun onLoggingImpression(ad: Ad) {}
}
