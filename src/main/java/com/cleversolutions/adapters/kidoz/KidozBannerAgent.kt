/*
 * Shows a Kidoz banner at the bottom centre of the current activity. One KidozBannerView is
 * created on the main thread and then reused, and the SDK's listener callbacks turn into load,
 * fail and loaded reports. The loadRequested flag lets only failures that follow a request be
 * reported. After more than three consecutive errors the view is disposed and later requests are
 * refused.
 */
package com.cleversolutions.adapters.kidoz

import android.app.Activity
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.BANNER_POSITION
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView

class KidozBannerAgent : MediationBannerAgent(false), KidozBannerListener {

    private var view: KidozBannerView? = null
    override fun getView() = view
    private var loadRequested = false
    /**
     * This counts consecutive banner errors and resets to zero when a banner becomes ready.
     */
    private var failCount = 0
    private var activity: Activity? = null

    // Drops the current banner when its activity is gone and takes the current one
    private fun refreshActivity() {
        val act = activity
        if (act == null || act.isFinishing || act.isDestroyed) {
            disposeAd()
            activity = contextService.activity
        }
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is KidozBannerView) {
            // The listener is detached before destroy so the destroyed view sends no more
            // callbacks.
            target.setKidozBannerListener(null)
            target.destroy()
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        // Clearing the activity makes the next refreshActivity pick up the current one.
        destroyMainThread(view)
        view = null
        activity = null
    }

    override fun getVersionInfo() = KidozSDK.getSDKVersion()

    override fun requestAd() {
        // Once failCount reaches 4, requests fail at once without touching the SDK.
        if (failCount > 3)
            onAdFailedToLoad("Session ignored", 360f)
        else {
            refreshActivity()
            super.requestAd()
            loadRequested = true
            requestMainThread()
        }
    }

    override fun onRequestMainThread() {
        // An existing view is reloaded in place, and if it already holds an ad, loaded is reported
        // without waiting for a callback.
        view?.let {
            it.load()
            if (isAdReady) {
                onAdLoaded()
            }
            return
        }
        KidozSDK.getKidozBanner(activity).apply {
            bannerPosition = BANNER_POSITION.BOTTOM_CENTER
            setKidozBannerListener(this@KidozBannerAgent)
            setLayoutWithoutShowing()
            layoutParams = createLayoutParams()
            view = this
            load()
        }
    }

    override fun showAd() {
        super.showAd()
        // The flag is set here so that an error or no-fill while the banner is shown is still
        // reported.
        loadRequested = true
        view!!.show()
    }

    override fun hideAd() {
        super.hideAd()
        view?.hide()
    }

    override fun onBannerReady() {
        failCount = 0
        onAdLoaded()
    }

    override fun onBannerClose() {
        loadRequested = false
        onAdFailedToLoad("Internal closed", 0f)
    }

    override fun onBannerViewAdded() {}

    override fun onBannerNoOffers() {
        if (loadRequested) {
            loadRequested = false
            onAdFailedToLoad("No Fill")
        }
    }

    override fun onBannerError(message: String) {
        if (loadRequested) {
            loadRequested = false
            // On the fourth consecutive error the view is disposed, so the next request builds a
            // new one.
            if (++failCount > 3) {
                disposeAd()
            }
            onAdFailedToLoad(message)
        }
    }
}
