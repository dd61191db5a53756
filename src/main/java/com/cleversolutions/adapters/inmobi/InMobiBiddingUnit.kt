package com.cleversolutions.adapters.inmobi

import android.content.Context
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import org.json.JSONObject

internal class InMobiBiddingUnit(
        type: Int,
        data: MediationInfo,
        private val placementId: Long) : BiddingUnit(type, data, false) {

    internal interface BiddingAgent {
        fun loadBid(context: Context, biddingUnit: InMobiBiddingUnit)
    }

    init { demandSource = "InMobi" }

    /**
     * Creates the agent for the ad type and loads the bid response with it.
     */
    override fun bid(context: Context, bidType: Int, adSettings: AdsSettings, floor: String) {
        initAgentOnBidRequest(
                if (type == 1) InMobiBannerAgent(placementId, this)
                else InMobiInterstitialAgent(placementId, this)
        )
        CASHandler.main {
            try {
                (agent as BiddingAgent).loadBid(context, this)
            } catch (e: Throwable) {
                onBidRequestFailed(e.toString())
            }
        }
    }

    override fun initAgent(): MediationAgent = agent!!

    /**
     * Drops the loaded ad only when it has expired.
     */
    override fun sendLossNotice(reason: Int, price: Double) {
        if (isExpired) {
            agent?.log("Ad has Expired")
            agent = null
            resetBid()
        }
    }

    override fun sendWinNotice(price: Double, responseListener: BiddingResponseListener) =
            responseListener.onBidResponse(JSONObject())

    /**
     * @param agent - this InMobi Agent which called method.
     * @param bidMetaInfo - meta data about ad, provides `bidInfo` and `bid`
     */
    fun handleBidSuccess(agent: MediationAgent, bidMetaInfo: AdMetaInfo) {
        if (this.agent != agent) return
        val adResponse = bidMetaInfo.bidInfo
        demandSource = adResponse.optString("adSourceName", "InMobi")
        bid = BidResponse(adResponse, "", "",
                "USD", bidMetaInfo.bid, "")
        setExpiredDelay()
        onRequestSuccess()
    }

    /**
     * @param agent - this InMobi Agent which called method.
     * @param fillError - meta data about error, info in `message`
     */
    fun handleBidFailure(agent: MediationAgent, fillError: InMobiAdRequestStatus) {
        if (this.agent != agent) return
        onBidRequestFailed(fillError.message)
    }
}
