/*
 * Loads and shows a FairBid interstitial for one placement and reports load results to the bidding
 * unit. requestAd installs this object as the interstitial listener and requests the placement.
 * onAvailable then reads the impression data, and if it is null it schedules a LoadedCheckTask
 * after 1000 ms. checkLoadedAd, also reachable through invoke, makes a final check that reports
 * failure instead of retrying. Show, click and hide callbacks map straight to the base agent
 * events.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.interstitial.InterstitialListener

internal class FairBidInterstitialAgent(
    private val placementId: String,
    private val bidding: FairBidBiddingUnit
) : MediationAgent(), InterstitialListener, () -> Unit {

    override fun getVersionInfo() = "3.19.0"

    /**
     * Ready requires both the base state and the SDK reporting an ad available for this placement.
     */
    override fun isAdReady() = super.isAdReady() && Interstitial.isAvailable(placementId)

    override fun requestAd() {
        // The listener is set on the shared Interstitial API, so it is set again on each request
        // to send callbacks to this agent.
        Interstitial.setInterstitialListener(this)
        Interstitial.request(placementId)
    }

    override fun showAd() {
        Interstitial.show(placementId, findActivity())
    }

    /**
     * repeat decides whether missing impression data gets one more delayed check or fails at once.
     */
    private fun notifyLoaded(repeat: Boolean) {
        val adInfo = Interstitial.getImpressionData(placementId)
        if (adInfo != null) {
            bidding.onImpressionLoaded(this, adInfo)
        } else if (repeat) {
            warning("Loaded but Impression Data is null")
            CASHandler.main(1000, LoadedCheckTask(this))
        } else {
            bidding.onLoadFailed(this, "Loaded but Impression Data is null")
        }
    }

    internal fun checkLoadedAd() {
        // An exception thrown by the SDK or the bidding unit becomes a load failure instead of
        // escaping the scheduled check.
        try {
            notifyLoaded(false)
        } catch (ex: Throwable) {
            onAdFailedToLoad(ex.toString())
        }
    }

    override fun invoke() = checkLoadedAd()

    // region Listener handlers
    override fun onShow(placement: String, adInfo: ImpressionData) {
        onAdShown()
    }

    override fun onShowFailure(placement: String, adInfo: ImpressionData) {
        showFailed("Internal")
    }

    override fun onHide(placement: String) {
        onAdClosed()
    }

    override fun onClick(placement: String) {
        onAdClicked()
    }

    override fun onRequestStart(placement: String) {}

    override fun onAvailable(placement: String) {
        // The first availability check is allowed one delayed retry.
        notifyLoaded(true)
    }

    override fun onUnavailable(placement: String) {
        // No fill goes to the bidding unit, which ignores it if this agent is no longer current.
        bidding.onLoadFailed(this, "No Fill")
    }
    // endregion
}
