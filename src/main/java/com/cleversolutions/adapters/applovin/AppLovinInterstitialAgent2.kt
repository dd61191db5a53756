/*
 * Loads and shows an AppLovin MAX interstitial for one bidding unit. requestAd creates a
 * MaxInterstitialAd for the unit's ad unit id, listens to it and starts loading. Load results go
 * to both the base agent and the unit, while display, click and hide events map to the base show,
 * click and close hooks. showAd needs a prior requestAd, and disposeAd destroys the ad and drops
 * it.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent

internal class AppLovinInterstitialAgent2(private val unit: AppLovinBiddingUnit) : MediationAgent(), MaxAdListener {

    private var interstitial: MaxInterstitialAd? = null

    override fun requestAd() {
        val interstitial = MaxInterstitialAd(unit.adUnitId, unit.sdk, findActivity())
        interstitial.setListener(this)
        this.interstitial = interstitial
        interstitial.loadAd()
    }

    override fun showAd() {
        // This throws before requestAd or after disposeAd, because both leave interstitial null.
        interstitial!!.showAd()
    }

    override fun disposeAd() {
        super.disposeAd()
        interstitial?.destroy()
        interstitial = null
    }

    override fun isAdCached(): Boolean {
        // Both the base check and MAX's isReady must hold. With no ad, the elvis yields false.
        return super.isAdCached() && interstitial?.isReady ?: false
    }

    override fun getVersionInfo(): String = AppLovinSdk.VERSION

    override fun onAdLoaded(ad: MaxAd?) {
        onAdLoaded()
        unit.handleMaxAdLoaded(this, ad)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        onAdFailedToLoad(error?.message)
        unit.handleMaxAdLoadFailed(this, adUnitId, error)
    }

    override fun onAdDisplayed(ad: MaxAd?) = onAdShown()

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        // A display failure goes to showFailed rather than to the load-failure path, formatted as
        // "code : message".
        showFailed("${error?.code} : ${error?.message}")
    }

    override fun onAdClicked(ad: MaxAd?) = onAdClicked()

    override fun onAdHidden(ad: MaxAd?) = onAdClosed()

}
