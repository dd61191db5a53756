/*
 * Loads and shows Kidoz interstitial or rewarded ads for the mediation framework. One
 * KidozInterstitial is created per live activity, together with the SDK's package-change receiver.
 * Both are released when the activity finishes or after more than three consecutive load failures.
 * Kidoz callbacks become the framework's loaded, shown, closed, completed and failed events.
 * Failure callbacks are reported only while a load request is pending.
 */
package com.cleversolutions.adapters.kidoz

import android.app.Activity
import com.cleversolutions.ads.mediation.MediationAgent
import com.kidoz.sdk.api.KidozInterstitial
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial

class KidozInterstitialAgent(private val type: KidozInterstitial.AD_TYPE) : MediationAgent(),
        BaseInterstitial.IOnInterstitialEventListener,
        BaseInterstitial.IOnInterstitialRewardedEventListener {

    private var interstitial: KidozInterstitial? = null
    private var loadRequested = false
    private var failCount = 0
    private var activity: Activity? = null

    // Drops the current interstitial when its activity is gone and takes the current one
    private fun refreshActivity() {
        val act = activity
        if (act == null || act.isFinishing || act.isDestroyed) {
            releaseInterstitial()
            activity = findActivity()
            // Each new activity gets the receiver, and releaseInterstitial unregisters it from the
            // previous one.
            KidozSDK.registerPackageChangeReceiver(activity)
        }
    }

    private fun releaseInterstitial() {
        interstitial?.run {
            setOnInterstitialEventListener(null)
            setOnInterstitialRewardedEventListener(null)
        }
        interstitial = null
        KidozSDK.unregisterPackageChangeReceiver(activity)
        activity = null
    }

    override fun getVersionInfo() = KidozSDK.getSDKVersion()

    override fun isAdCached(): Boolean {
        // A cached ad counts only while the SDK reports itself as initialised.
        return super.isAdCached() && KidozSDK.isInitialised()
    }

    override fun isAdReady(): Boolean {
        // The ad must also be loaded inside the SDK object.
        return super.isAdReady() && interstitial?.isLoaded == true
    }

    override fun isShowWithoutNetwork(): Boolean {
        return false
    }

    override fun requestAd() {
        if (failCount > 3)
            onAdFailedToLoad("Session ignored", 360f)
        else {
            // The flag is set before the main-thread hop so that a failure callback during loading
            // is reported.
            loadRequested = true
            requestMainThread()
        }
    }

    override fun onRequestMainThread() {
        // This runs first, so a finished activity never backs a new load.
        refreshActivity()
        interstitial?.let {
            // An ad that is already loaded is reported at once instead of being fetched again.
            if (it.isLoaded) {
                onAdLoaded()
                return
            }
            it.loadAd()
            return
        }
        interstitial = KidozInterstitial(activity, type).also {
            it.setOnInterstitialEventListener(this)
            // Only rewarded placements listen for reward events, and those events drive
            // onAdCompleted.
            if (type == KidozInterstitial.AD_TYPE.REWARDED_VIDEO)
                it.setOnInterstitialRewardedEventListener(this)
            it.loadAd()
        }
    }

    override fun showAd() {
        interstitial!!.show()
    }

    override fun onReady() {
        failCount = 0
        onAdLoaded()
    }

    override fun onLoadFailed() {
        if (loadRequested) {
            loadRequested = false
            // On the fourth consecutive failure the object is released, so a later request starts
            // fresh.
            if (++failCount > 3) {
                releaseInterstitial()
            }
            onAdFailedToLoad("Load Failed")
        }
    }

    override fun onRewardedStarted() {}

    override fun onRewardReceived() {
        onAdCompleted()
    }

    override fun onOpened() {
        onAdShown()
    }

    override fun onClosed() {
        onAdClosed()
    }

    override fun onNoOffers() {
        if (loadRequested) {
            loadRequested = false
            onAdFailedToLoad("No Fill")
        }
    }
}
