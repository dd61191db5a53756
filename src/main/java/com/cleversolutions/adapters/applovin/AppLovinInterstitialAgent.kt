/*
 * Loads an AppLovin interstitial by zone or by the interstitial size, keeps the received ad, and
 * shows it through a new AppLovinInterstitialAd created on each show. Load callbacks lead to
 * onAdLoaded or the shared error handler, while the display and click listeners attached in showAd
 * report shown, clicked and closed events.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent

class AppLovinInterstitialAgent(
    private val zone: String,
    private val sdk: AppLovinSdk
) : MediationAgent(),
    AppLovinAdLoadListener,
    AppLovinAdDisplayListener,
    AppLovinAdClickListener {

    override fun getVersionInfo(): String = AppLovinSdk.VERSION

    private var loadedAd: AppLovinAd? = null


    override fun requestAd() {
        // An empty zone loads by the interstitial size instead.
        if (zone.isEmpty())
            sdk.adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, this)
        else
            sdk.adService.loadNextAdForZoneId(zone, this)
    }

    override fun failedToReceiveAd(code: Int) = AppLovinErrorHandler.handleLoadError(this, code)

    //region Agent Methods

    /**
     * Called when the ad load completes successfully.
     */
    override fun adReceived(ad: AppLovinAd?) {
        // The ad is stored even when null, and isAdCached then reports false.
        loadedAd = ad
        onAdLoaded()
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && loadedAd != null
    }

    /**
     * Clearing the stored ad keeps isAdCached false until the next load.
     */
    override fun disposeAd() {
        super.disposeAd()
        loadedAd = null
    }

    /**
     * Called when an ad is clicked.
     */
    override fun adClicked(appLovinAd: AppLovinAd?) {
        onAdClicked()
    }

    /**
     * Called when an ad is displayed.
     */
    override fun adDisplayed(appLovinAd: AppLovinAd?) {
        onAdShown()
    }

    /**
     * Called when the ad closes.
     */
    override fun adHidden(appLovinAd: AppLovinAd?) {
        onAdClosed()
    }

    //endregion
    //region Abstract Methods for Fullscreen

    override fun showAd() {
        // A new interstitial is created on every show, and the listeners are set before
        // showAndRender so adDisplayed and adHidden reach this agent.
        val appLovinInterstitialAd = AppLovinInterstitialAd.create(sdk, context)
        appLovinInterstitialAd.setAdClickListener(this)
        appLovinInterstitialAd.setAdDisplayListener(this)
        appLovinInterstitialAd.showAndRender(loadedAd)
    }

    //endregion
}
