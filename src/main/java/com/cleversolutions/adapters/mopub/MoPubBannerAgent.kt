/*
 * Wraps one MoPub banner view for a single unit ID. Each request destroys any previous view,
 * builds a new one for the requested height band with autorefresh off, and loads it on the main
 * thread. Load results come back through the view listener. Failure and disposal both destroy the
 * view and clear the banner field.
 */
package com.cleversolutions.adapters.mopub

import android.view.View
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView

internal class MoPubBannerAgent(private val zoneId: String) : MediationBannerAgent(), MoPubView.BannerAdListener {

    var banner: MoPubView? = null

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(banner)
        banner = null
    }

    override fun getView(): View? {
        return banner
    }

    /**
     * The failed view is destroyed before the base class handles the failure, so it does not stay
     * referenced.
     */
    override fun onAdFailedToLoad(message: String?, timeout: Float) {
        destroyMainThread(banner)
        banner = null
        super.onAdFailedToLoad(message, timeout)
    }

    override fun onBannerClicked(view: MoPubView?) {
        onAdClicked()
    }

    /**
     * Expanding pauses the refresh timer and collapsing resumes it, so the banner is not refreshed
     * while it is expanded.
     */
    override fun onBannerCollapsed(view: MoPubView?) {
        setRefreshTimerPause(false)
    }

    override fun onBannerExpanded(view: MoPubView?) {
        setRefreshTimerPause(true)
    }

    override fun onBannerFailed(view: MoPubView?, error: MoPubErrorCode?) {
        onAdFailedToLoad(error?.name)
    }

    override fun onBannerLoaded(banner: MoPubView) {
        val adHeight = banner.adHeight
        val adWidth = banner.adWidth
        // A loaded ad larger than the requested size in either dimension is rejected. For example,
        // a 728:90 ad for a 320x50 slot fails with that size in the message.
        if (size.height < adHeight || size.width < adWidth) {
            onAdFailedToLoad("Loaded invalid size (${adWidth}:$adHeight)", 360f)
        } else {
            onAdLoaded()
        }
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is MoPubView) target.destroy()
    }

    override fun onRequestMainThread() {
        try {
            banner?.destroy()
        } catch (ignore: Throwable) {
            warning("On destroy error: $ignore")
        }
        // Heights map down to the largest band that fits: 100 gives HEIGHT_90, 250 gives
        // HEIGHT_250, and anything below 50 reports a wrong size without creating a view.
        val adSize = when {
            size.height > 249 -> MoPubView.MoPubAdSize.HEIGHT_250
            size.height > 89 -> MoPubView.MoPubAdSize.HEIGHT_90
            size.height > 49 -> MoPubView.MoPubAdSize.HEIGHT_50
            else -> {
                onAdWrongSize()
                return
            }
        }
        val view = MoPubView(contextService.context)
        view.bannerAdListener = this
        view.adUnitId = zoneId
        view.setAutorefreshEnabled(false)
        view.layoutParams = createLayoutParams()
        if (isDemo()) {
            view.setTesting(true)
        }
        val keywords = MoPubAdapter.buildKeywords()
        // With no targeting data, only KW_KEY goes in the public keywords. Otherwise the whole
        // built string goes in the user-data keywords and the public field is set empty.
        if (keywords.isEmpty()) {
            view.keywords = MoPubAdapter.KW_KEY
            view.userDataKeywords = ""
        } else {
            view.keywords = ""
            view.userDataKeywords = keywords
        }
        banner = view
        view.loadAd(adSize)
    }

    override fun requestAd() {
        super.requestAd()
        requestMainThread()
    }

    override fun getVersionInfo(): String = "5.18.0"
}
