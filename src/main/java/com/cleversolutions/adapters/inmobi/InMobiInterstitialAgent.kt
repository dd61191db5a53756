/*
 * Loads and shows an InMobi interstitial, either as a direct mediation agent or as the agent of an
 * InMobiBiddingUnit. With bidding, loadBid creates the interstitial and preloads it, fetch
 * callbacks report the bid to the unit, and a later request completes it through the preload
 * manager's load. Without bidding, a request calls load directly. Both paths reuse an existing
 * interstitial in onRequestMainThread. The inner handler maps InMobi display, click, dismiss,
 * failure and reward callbacks to the agent's events.
 */
package com.cleversolutions.adapters.inmobi

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.mediation.MediationAgent
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk

internal class InMobiInterstitialAgent(
    private val placementId: Long,
    bidding: InMobiBiddingUnit?
) : MediationAgent(), InMobiBiddingUnit.BiddingAgent {

    /**
     * The handler is created with the object, so createInterstitial can attach it from the first
     * request or bid.
     */
    private val eventHandler = InterstitialEventHandler(bidding)
    private var interstitial: InMobiInterstitial? = null

    override fun getVersionInfo() = InMobiSdk.getVersion()

    /**
     * Cached needs an interstitial object; ready also needs the SDK to report it ready.
     */
    override fun isAdCached() = super.isAdCached() && interstitial != null

    override fun isAdReady() = super.isAdReady() && interstitial?.isReady == true

    override fun isShowWithoutNetwork() = false

    override fun disposeAd() {
        super.disposeAd()
        // Only the reference is dropped, so the next request or bid builds a new interstitial.
        interstitial = null
    }

    override fun onRequestMainThread() {
        // Reuses the interstitial that loadBid created, if there is one.
        val interstitial = interstitial ?: createInterstitial(findActivity())
        // With a bidding unit, load finishes the earlier preload; otherwise a plain load is made.
        if (eventHandler.getBidding != null)
            interstitial.preloadManager.load()
        else
            interstitial.load()
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        // Needs an interstitial from a prior request or bid; after disposeAd this throws.
        interstitial!!.show()
    }

    /**
     * Uses the given context when it is an Activity and falls back to findActivity otherwise.
     */
    override fun loadBid(context: Context, info: InMobiBiddingUnit) {
        (interstitial ?: createInterstitial(context as? Activity ?: findActivity()))
            .preloadManager.preload()
    }

    private inner class InterstitialEventHandler(
        internal val getBidding: InMobiBiddingUnit?
    ) : InterstitialAdEventListener() {
        override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
            onAdShown()
        }

        override fun onAdFetchSuccessful(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
            getBidding?.handleBidSuccess(this@InMobiInterstitialAgent, adMetaInfo)
        }

        /**
         * Without a bidding unit the failure is dropped, and ?: Unit keeps the return type Unit.
         */
        override fun onAdFetchFailed(
            inMobiInterstitial: InMobiInterstitial,
            adRequestStatus: InMobiAdRequestStatus
        ) = getBidding?.handleBidFailure(this@InMobiInterstitialAgent, adRequestStatus) ?: Unit

        override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
            onAdClosed()
        }

        override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
            showFailed("Internal")
        }

        override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>) {
            this@InMobiInterstitialAgent.onAdClicked()
        }

        override fun onAdLoadSucceeded(
            inMobiInterstitial: InMobiInterstitial,
            adMetaInfo: AdMetaInfo
        ) {
            onAdLoaded()
        }

        override fun onAdLoadFailed(
            inMobiInterstitial: InMobiInterstitial,
            adRequestStatus: InMobiAdRequestStatus
        ) = handleRequestStatus(this@InMobiInterstitialAgent, adRequestStatus)

        override fun onRewardsUnlocked(
            inMobiInterstitial: InMobiInterstitial,
            map: Map<Any, Any>
        ) {
            // An unlocked reward is reported to the agent as completion.
            onAdCompleted()
        }
    }

    fun createInterstitial(activity: Activity): InMobiInterstitial {
        // Passing the listener at construction wires the callbacks before any load or preload.
        val interstitial = InMobiInterstitial(activity, placementId, eventHandler)
        this.interstitial = interstitial

        // Tagged audience: 0 not set, 1 children
        val coppa = adSettings.taggedAudience
        // As with banners, any nonzero value other than 1 sends coppa "0", and a value of 0 sets
        // no extras.
        if (coppa != 0) {
            val requestParams = hashMapOf<String, String>("coppa" to if (coppa == 1) "1" else "0")
            interstitial.setExtras(requestParams)
        }
        return interstitial
    }
}
