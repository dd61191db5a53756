/*
 * Loads and shows a FairBid rewarded ad for one placement and passes load results to the bidding
 * unit. requestAd registers this object as the rewarded listener and requests the placement.
 * onAvailable reads the impression data, and when it is null it schedules this same object as a
 * Runnable on the main handler after 1000 ms. run checks once more without retrying and turns a
 * record that is still missing, or a thrown exception, into a load failure. Show, click, hide and
 * completion callbacks go straight to the base agent events.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.rewarded.RewardedListener

internal class FairBidRewardedAgent(
    private val placementId: String,
    private val bidding: FairBidBiddingUnit
) : MediationAgent(), RewardedListener, Runnable {

    /**
     * Nothing in this class reassigns networkName, so getNetwork reports FairBid.
     */
    private var networkName = "FairBid"

    override fun getVersionInfo() = "3.19.0"

    override fun getNetwork() = networkName

    override fun isAdReady() = super.isAdReady() && Rewarded.isAvailable(placementId)

    override fun requestAd() {
        // The listener is global to the Rewarded API, so each request points it at this agent
        // again.
        Rewarded.setRewardedListener(this)
        Rewarded.request(placementId)
    }

    override fun showAd() {
        Rewarded.show(placementId, findActivity())
    }

    /**
     * With repeat true, missing impression data schedules one more check; with false it fails the
     * load.
     */
    private fun notifyLoaded(repeat: Boolean) {
        val adInfo = Rewarded.getImpressionData(placementId)
        if (adInfo != null) {
            bidding.onImpressionLoaded(this, adInfo)
        } else if (repeat) {
            warning("Loaded but Impression Data is null")
            // Posts this object itself, so run performs the follow-up check after 1000 ms.
            CASHandler.main(1000, this)
        } else {
            bidding.onLoadFailed(this, "Loaded but Impression Data is null")
        }
    }

    override fun run() {
        try {
            // Passing false means a second miss fails instead of scheduling yet another check.
            notifyLoaded(false)
        } catch (ex: Throwable) {
            onAdFailedToLoad(ex.toString())
        }
    }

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
        // No fill is routed through the bidding unit, which drops it for a stale agent.
        bidding.onLoadFailed(this, "No Fill")
    }

    override fun onCompletion(placement: String, isComplete: Boolean) {
        // Completion is reported whatever isComplete says.
        onAdCompleted()
    }
    // endregion
}
