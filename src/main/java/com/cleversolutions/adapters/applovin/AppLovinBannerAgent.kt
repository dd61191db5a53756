/*
 * Loads an AppLovin banner either by zone or by size, creating the AppLovinAdView lazily on the
 * first successful load and reusing it for later loads. Results arrive through adReceived and
 * failedToReceiveAd; each failure path and disposeAd destroy the view on the main thread and clear
 * it, so the next success builds a fresh one. hideAd and showAd pause and resume that view.
 */
package com.cleversolutions.adapters.applovin

import android.view.View

import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationBannerAgent

class AppLovinBannerAgent(
    private val zone: String,
    private val sdk: AppLovinSdk
) : MediationBannerAgent(),
    AppLovinAdClickListener,
    AppLovinAdLoadListener {

    override fun getVersionInfo(): String = AppLovinSdk.VERSION

    private var view: AppLovinAdView? = null
        set(value) {
            field = value
        }

    override fun getView() = view

    override fun requestAd() {
        // Without a zone the size comes from adSize, which depends on loadedSizeIndex.
        if (zone.isEmpty())
            sdk.adService.loadNextAd(adSize, this)
        else
            sdk.adService.loadNextAdForZoneId(zone, this)
        super.requestAd()
    }

    /**
     * Index 0 maps to BANNER and 1 to LEADER; any other index throws, which adReceived turns into
     * a load failure.
     */
    private val adSize: AppLovinAdSize
        get() = when (loadedSizeIndex) {
            0 -> AppLovinAdSize.BANNER
            1 -> AppLovinAdSize.LEADER
            else -> throw Exception("Wrong size")
        }

    override fun failedToReceiveAd(code: Int) = AppLovinErrorHandler.handleLoadError(this, code)

    //region Agent Methods

    /**
     * Called when the ad load completes successfully.
     */
    override fun adReceived(appLovinAd: AppLovinAd?) {
        // A null ad counts as a failed load rather than being rendered.
        if (appLovinAd == null) {
            onAdFailedToLoad("Ad lost view")
            return
        }
        try {
            // The return inside also leaves adReceived: if the OS keeps the new view hidden, the
            // load fails with a 360 second retry and nothing is rendered.
            val adView = view ?: AppLovinAdView(sdk, adSize, context).also {
                it.setAdClickListener(this)
                it.layoutParams = createLayoutParams()
                view = it
                it.visibility = View.VISIBLE
                if (it.visibility != View.VISIBLE) {
                    onAdFailedToLoad("Ad blocked by OS", 360f)
                    return
                }
            }

            adView.renderAd(appLovinAd)
            onAdLoaded()
        } catch (t: Throwable) {
            // Any exception from creating or rendering the view becomes a load failure, which also
            // destroys the view.
            onAdFailedToLoad(t.toString())
        }
    }

    override fun onAdFailedToLoad(message: String?, retryInSec: Float) {
        // Destroying first means a failed load never leaves a stale view for getView to return.
        destroyMainThread(view)
        view = null
        super.onAdFailedToLoad(message, retryInSec)
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // Only AppLovinAdView targets need an explicit destroy after the base cleanup.
        if (target is AppLovinAdView)
            target.destroy()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        view = null
    }

    /**
     * Called when the ad view is clicked.
     */
    override fun adClicked(appLovinAd: AppLovinAd?) {
        onAdClicked()
    }

    //endregion
    //region Visibility

    override fun hideAd() {
        view?.pause()
        super.hideAd()
    }

    override fun showAd() {
        super.showAd()
        // Expects a view to exist, which holds only after a successful load since the last dispose
        // or failure.
        view!!.resume()
    }

    //endregion
}
