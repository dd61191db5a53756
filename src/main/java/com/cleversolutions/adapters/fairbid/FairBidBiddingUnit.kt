/*
 * Runs a FairBid bid for one placement. bid picks an agent by ad type, hands it to the base class
 * and starts its request, and the agent later reports back through onImpressionLoaded or
 * onLoadFailed. A load turns the network's impression data into a BidResponse. Its price is either
 * the reported net payout scaled by 1000 or, when the payout is negative or undisclosed, an eCPM
 * looked up for the demand source. Callbacks from any agent other than the current one are
 * dropped, so a stale agent cannot overwrite a newer bid.
 */
package com.cleversolutions.adapters.fairbid

import android.content.Context
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.fyber.fairbid.ads.ImpressionData
import org.json.JSONObject

internal class FairBidBiddingUnit(
    type: Int,
    info: MediationInfo,
    private val placementId: Int
) : BiddingUnit(type, info, false) {
    init { demandSource = "FairBid" }
    init { priceAccuracy = 1 }

    fun getPlacementId() = placementId

    /**
     * Returns the agent created by bid and throws if no agent has been set yet.
     */
    override fun initAgent(): MediationAgent = agent!!

    override fun bid(context: Context, timeout: Int, adSettings: AdsSettings, floor: String) {
        // Ad type: 1 banner, 2 interstitial, 4 rewarded
        val agent = when (type) {
            1 -> FairBidBannerAgent(this)
            2 -> FairBidInterstitialAgent(placementId.toString(), this)
            4 -> FairBidRewardedAgent(placementId.toString(), this)
            else -> throw NotImplementedError()
        }

        // The agent is registered with the base class before beginRequest starts loading.
        initAgentOnBidRequest(agent)
        agent.beginRequest()
    }

    override fun isAdCached(): Boolean {
        // Both the base state and the current agent must report a cached ad; a null agent counts
        // as not cached.
        return super.isAdCached() && agent?.isAdCached() == true
    }

    override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        // A win notice is answered at once with an empty JSON object, and the price is not used.
        listener.onBidResponse(JSONObject())
    }

    override fun sendLossNotice(bidder: Int, price: Double) {
        // A loss only has an effect once the bid has expired: the agent is dropped and the bid
        // reset. Otherwise nothing changes.
        if (isExpired) {
            agent?.log("Loaded ad has Expired")
            agent = null
            resetBid()
        }
    }

    internal fun onImpressionLoaded(agent: MediationAgent, adInfo: ImpressionData) {
        // Ignores results from an agent that is no longer the current one.
        if (agent != this.agent) return
        // Falls back to FairBid when the impression reports no demand source.
        demandSource = adInfo.demandSource ?: "FairBid"
        val cpm = adInfo.netPayout
        val cpmValue: Double
        // The unit and the agent get accuracy 2 for an estimated price and 1 for an exact one.
        if (cpm < 0.0 || adInfo.getPriceAccuracy() == ImpressionData.PriceAccuracy.UNDISCLOSED) {
            // Price is estimated from the network's known eCPM
            agent.warning("Loaded with unknown price from $demandSource")
            agent.setPriceAccuracy(2)
            priceAccuracy = 2
            // Any casing of facebook is rewritten to Facebook before the eCPM lookup.
            if (demandSource.equals("facebook", true)) {
                demandSource = "Facebook"
            }
            cpmValue = BiddingUnit.findNetworkECPM(demandSource, type)
        } else {
            priceAccuracy = 1
            agent.setPriceAccuracy(1)
            // Scales the payout by 1000, so a netPayout of 0.0025 gives a cpmValue of 2.5.
            cpmValue = cpm * 1000.0
        }

        val response = JSONObject()
            .put("demand", demandSource)
        this.bid = BidResponse(response, "", "", adInfo.currency, cpmValue, "")
        // Sets the bid's expiry delay before the agent and the unit report success.
        this.setExpiredDelay()
        agent.onAdLoaded()
        onRequestSuccess()
    }

    internal fun onLoadFailed(agent: MediationAgent, error: String) {
        if (agent != this.agent) return
        agent.onAdFailedToLoad(error)
        // A load failure is also passed on as bidding error 204, carrying the same message.
        onBidRequestFailed(BiddingError(204, error, null), null, -1L)
    }
}
