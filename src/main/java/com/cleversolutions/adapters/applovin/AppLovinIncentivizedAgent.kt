/*
 * Wraps the legacy AppLovin incentivized interstitial for the mediation layer, with this agent as
 * its load, display, click and video playback listener. requestAd creates the ad and preloads it,
 * using the SDK's default zone when zoneId is empty. showAd later plays it with the same
 * listeners. Load errors are translated by AppLovinErrorHandler, and completion is reported only
 * when playback ends fully watched.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent

internal class AppLovinIncentivizedAgent(
    private val zoneId: String,
    private val sdk: AppLovinSdk) : MediationAgent(), AppLovinAdDisplayListener, AppLovinAdClickListener,
    AppLovinAdLoadListener, AppLovinAdVideoPlaybackListener {

    private var interstitial: AppLovinIncentivizedInterstitial? = null

    override fun getVersionInfo(): String = AppLovinSdk.VERSION

    override fun adReceived(ad: AppLovinAd?) = onAdLoaded()
    override fun failedToReceiveAd(errorCode: Int) = AppLovinErrorHandler.handleLoadError(this, errorCode)

    override fun adClicked(ad: AppLovinAd?) = onAdClicked()
    override fun adDisplayed(ad: AppLovinAd?) = onAdShown()
    override fun adHidden(ad: AppLovinAd?) = onAdClosed()

    override fun videoPlaybackBegan(ad: AppLovinAd?) {
    }

    override fun videoPlaybackEnded(ad: AppLovinAd?, percentViewed: Double, fullyWatched: Boolean) {
        // A partial view reports nothing, whatever percentViewed is.
        if (fullyWatched) onAdCompleted()
    }

    override fun disposeAd() {
        super.disposeAd()
        interstitial = null
    }

    override fun isAdCached(): Boolean {
        // Both the base check and the SDK's ready flag must hold. If no interstitial exists, the
        // elvis yields false.
        return super.isAdCached() && interstitial?.isAdReadyToDisplay ?: false
    }

    override fun requestAd() {
        // An empty zoneId selects the create overload without a zone. Otherwise the given zone is
        // used.
        val interstitial = if (zoneId.isEmpty()) AppLovinIncentivizedInterstitial.create(sdk)
        else AppLovinIncentivizedInterstitial.create(zoneId, sdk)
        this.interstitial = interstitial
        interstitial.preload(this)
    }

    override fun showAd() {
        // requestAd must have run first, or the assertion throws. The null argument leaves that
        // listener unset, and the three this arguments register the playback, display and click
        // listeners.
        interstitial!!.show(context, null, this, this, this)
    }
}
