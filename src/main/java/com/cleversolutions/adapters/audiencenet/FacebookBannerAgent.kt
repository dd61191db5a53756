/*
 * Loads an Audience Network banner, with or without a bid, and gives it to the mediation layer
 * inside a FrameLayout wrapper. requestAd calls the base request and then requestMainThread.
 * onRequestMainThread picks the SDK size from loadedSizeIndex, builds the AdView and its wrapper,
 * and starts the load with this agent as listener. Load errors and disposal both destroy the
 * AdView through destroyMainThread and clear both stored views, and readiness also requires that
 * the loaded ad has not been invalidated.
 */
package com.cleversolutions.adapters.audiencenet

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener

internal class FacebookBannerAgent(
    private val placement: String,
    private val bid: String?
) : MediationBannerAgent(), AdListener {

    /**
     * The SDK view is kept apart from the wrapper returned by getView, so it can be destroyed on
     * error or disposal.
     */
    private var adView: com.facebook.ads.AdView? = null
    private var view: FrameLayout? = null

    override fun getView(): FrameLayout? = view

    fun setView(view: FrameLayout?) {
        this.view = view
    }

    override fun getVersionInfo(): String = "6.7.0"

    override fun onLoggingImpression(ad: Ad?) {
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(adView)
        adView = null
        setView(null)
    }

    /**
     * Destroys the target only when it is an Audience Network AdView; the wrapper is never
     * destroyed here.
     */
    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? com.facebook.ads.AdView)?.destroy()
    }

    override fun isAdReady(): Boolean {
        // The comparison with false fails for a null adView, so a disposed or failed agent is
        // never ready.
        return super.isAdReady() && adView?.isAdInvalidated == false
    }

    override fun onError(ad: Ad?, error: AdError?) {
        // The failed view is destroyed and both references are cleared before the failure is
        // reported.
        destroyMainThread(adView)
        adView = null
        setView(null)
        if (error == null) {
            onAdFailedToLoad("Error is NULL")
        } else {
            // A real error is reported as "message Code n" with 180f as a second argument. A null
            // error uses the one-argument form.
            onAdFailedToLoad(error.errorMessage + " Code " + error.errorCode, 180f)
        }
    }

    override fun onAdLoaded(ad: Ad?) {
        onAdLoaded()
    }

    override fun onAdClicked(ad: Ad?) {
        onAdClicked()
    }

    override fun onRequestMainThread() {
        val facebookSize: com.facebook.ads.AdSize
        // Index 0 selects BANNER_HEIGHT_50, 1 selects BANNER_HEIGHT_90 and 2 selects
        // RECTANGLE_HEIGHT_250. Any other index reports a wrong size and loads nothing.
        when (loadedSizeIndex) {
            0 -> facebookSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50
            1 -> facebookSize = com.facebook.ads.AdSize.BANNER_HEIGHT_90
            2 -> facebookSize = com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250
            else -> {
                onAdWrongSize()
                return
            }
        }

        val context = context
        val newAd = com.facebook.ads.AdView(context, placement, facebookSize)
        val wrapper = FrameLayout(context)
        // The width comes from the mediation size in pixels for this context, and the height wraps
        // the ad.
        newAd.layoutParams = FrameLayout.LayoutParams(
            size.widthPixels(context),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        wrapper.addView(newAd)

        newAd.visibility = View.VISIBLE
        // Visibility is read back after it is set. If the view is still not VISIBLE, the request
        // throws an Error before loading.
        if (newAd.visibility != View.VISIBLE) {
            throw Error("Ad blocked by OS")
        }
        val config = newAd.buildLoadAdConfig().withAdListener(this)
        // When a bid is present, the request carries it and a warning is logged. Waterfall agents
        // pass null and skip this step.
        if (bid != null) {
            config.withBid(bid)
            warning("Request with bid: $bid")
        }
        // Both views are stored before loadAd, so an onError from this load destroys this same
        // AdView.
        adView = newAd
        setView(wrapper)
        newAd.loadAd(config.build())
    }

    override fun requestAd() {
        super.requestAd()
        requestMainThread()
    }
}
