/*
 * Loads an AppLovin MAX banner for the mediation layer. requestAd builds a MaxAdView sized from
 * loadedSizeIndex, makes this agent its listener and stores it, then calls requestMainThread;
 * onRequestMainThread makes the view visible and calls loadAd. MAX callbacks go to the base
 * agent's load, click and failure hooks, and load results also go to the shared bidding unit.
 * Expand and collapse toggle the refresh timer pause, and disposeAd hands the view to
 * destroyMainThread, where onDestroyMainThread calls destroy on it.
 */
package com.cleversolutions.adapters.applovin

import android.graphics.Color
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationBannerAgent

internal class AppLovinBannerAgent2(private val unit: AppLovinBiddingUnit)
    : MediationBannerAgent(), MaxAdViewAdListener {

    private var adView: MaxAdView? = null

    /**
     * Maps loadedSizeIndex to a MAX format. 1 gives LEADER and 2 gives MREC; 0 or any other value
     * falls back to BANNER.
     */
    private fun getAdFormat(): MaxAdFormat {
        return when (loadedSizeIndex) {
            1 -> MaxAdFormat.LEADER
            2 -> MaxAdFormat.MREC
            else -> MaxAdFormat.BANNER
        }
    }

    fun setView(view: MaxAdView?) {
        adView = view
    }

    override fun getView(): MaxAdView? = adView

    override fun getVersionInfo(): String = AppLovinSdk.VERSION

    override fun disposeAd() {
        super.disposeAd()
        // The view is passed to destroyMainThread before it is cleared below. onDestroyMainThread
        // then casts it and calls MaxAdView.destroy.
        destroyMainThread(view)
        setView(null)
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? MaxAdView)?.destroy()
    }

    override fun onAdClicked(ad: MaxAd?) {
        onAdClicked()
    }

    override fun onAdCollapsed(ad: MaxAd?) {
        // Collapse clears isRefreshTimerPause and expand sets it, so the refresh timer is paused
        // only while the ad is expanded.
        isRefreshTimerPause = false
    }

    override fun onAdExpanded(ad: MaxAd?) {
        isRefreshTimerPause = true
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        onAdFailedToLoad(error?.message)
        unit.handleMaxAdLoadFailed(this, adUnitId, error)
    }

    override fun onAdLoaded(ad: MaxAd?) {
        // MAX's built-in auto refresh is stopped on each load before success is reported to the
        // base agent and the bidding unit.
        view?.stopAutoRefresh()
        onAdLoaded()
        unit.handleMaxAdLoaded(this, ad)
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        // A display failure is reported as a load failure in the form "code : message". With a
        // null error, both parts read null.
        onAdFailedToLoad("${error?.code} : ${error?.message}")
    }

    override fun onAdDisplayed(ad: MaxAd?) {
    }

    override fun onAdHidden(ad: MaxAd?) {
    }

    override fun onRequestMainThread() {
        // The view must already be stored, because the non-null assertion throws otherwise.
        // requestAd stores it before calling requestMainThread.
        val adView = view!!
        adView.visibility = View.VISIBLE
        // Visibility is read back after it is set. If the view is still not VISIBLE, the request
        // throws an Error instead of loading.
        if (adView.visibility != View.VISIBLE) {
            throw Error("Ad blocked by OS")
        }
        adView.loadAd()
    }

    override fun requestAd() {
        val activity = findActivity()

        val adView = MaxAdView(unit.adUnitId, getAdFormat(), unit.sdk, activity)
        adView.setListener(this)
        adView.layoutParams = createLayoutParams()
        adView.setBackgroundColor(Color.TRANSPARENT)
        setView(adView)
        // setView runs before the base request and requestMainThread, so onRequestMainThread finds
        // the new view.
        super.requestAd()

        requestMainThread()
    }
}
