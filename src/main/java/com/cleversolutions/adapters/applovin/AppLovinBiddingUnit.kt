/*
 * Runs a bid through MAX by creating a fresh agent for each bid request, banner, interstitial or
 * rewarded, and turns the MAX load result into a bid price. The agents call back handleMaxAdLoaded
 * or handleMaxAdLoadFailed, and results from any agent other than the current one are ignored.
 * Reported revenue becomes the CPM price, or when it is unknown a network eCPM lookup with lower
 * accuracy, and demandSource ends up naming the network that filled.
 */
package com.cleversolutions.adapters.applovin

import android.content.Context

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo

import java.util.Locale

import org.json.JSONObject

internal class AppLovinBiddingUnit(
    type: Int,
    data: MediationInfo,
    val adUnitId: String,
    private val adapter: AppLovinAdapter
) : BiddingUnit(type, data, false) {

    init { demandSource = "MAX" }

    init { priceAccuracy = 1 }

    /**
     * Reads the adapter's sdk on each access, so initMain must have run.
     */
    val sdk: AppLovinSdk
        get() = adapter.sdk

    override fun initAgent(): MediationAgent {
        // Returns the agent set by initAgentOnBidRequest in bid; calling it before any bid throws.
        return agent!!
    }

    override fun bid(
        context: Context,
        priority: Int,
        adSettings: AdsSettings,
        floor: String
    ) {
        val agent = when (type) {
            1 -> AppLovinBannerAgent2(this)
            2 -> AppLovinInterstitialAgent2(this)
            4 -> AppLovinRewardedAgent(this)
            else -> throw NotImplementedError()
        }
        initAgentOnBidRequest(agent)
        agent.beginRequest()
    }

    override fun isAdCached(): Boolean {
        // Cached only when the base state says so and the current agent holds an ad; no agent
        // counts as not cached.
        return super.isAdCached() && agent?.isAdCached() ?: false
    }

    override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        // Win notices are acknowledged at once with an empty JSON object.
        listener.onBidResponse(JSONObject())
    }

    override fun sendLossNotice(reason: Int, price: Double) {
        // A loss drops the agent and bid only once they have expired; an unexpired bid stays for
        // later auctions.
        if (isExpired()) {
            agent?.log("Ad has Expired")
            agent = null
            resetBid()
        }
    }

    internal fun handleMaxAdLoaded(agent: MediationAgent, ad: MaxAd?) {
        // The identity check drops callbacks from agents replaced by a newer bid.
        if (this.agent != agent) return

        if (ad == null) {
            val errorMessage = "Loaded but ad info is null"
            agent.onAdFailedToLoad(errorMessage)
            onBidRequestFailed(errorMessage)
            return
        }

        demandSource = ad.networkName
        val price: Double
        val rawPrice = ad.revenue
        // Negative revenue means an unknown price: MAX network names are mapped to the framework's
        // names so the eCPM lookup matches, and accuracy drops to 2.
        if (rawPrice < 0) {
            agent.warning("Loaded with unknown price from $demandSource")
            agent.priceAccuracy = 2
            priceAccuracy = 2
            demandSource = when (demandSource.toLowerCase(Locale.ENGLISH)) {
                "applovin" -> adapter.net
                "facebook" -> "Facebook"
                "tiktok" -> "Pangle"
                else -> demandSource
            }

            price = findNetworkECPM(demandSource, type)
        } else {
            agent.priceAccuracy = 1
            priceAccuracy = 1
            // Revenue is per impression in USD, so 0.0025 becomes a price of 2.5.
            price = rawPrice * 1000.0 // USD to CPM
        }
        val bid = BidResponse(JSONObject().put("demand", demandSource), "", "", "USD", price, "")
        setBid(bid)
        // Expiry starts counting from this successful load.
        setExpiredDelay()
        onRequestSuccess()
    }

    internal fun handleMaxAdLoadFailed(agent: MediationAgent, adUnitId: String?, error: MaxError?) {
        if (this.agent != agent) return
        // With an error, its code and message plus load-failure info go into the bidding error;
        // without one the failure is reported as No Fill.
        error?.let {
            val message = "${it.message}|${it.adLoadFailureInfo}"
            val biddingError = BiddingError(it.code, message, null)
            onBidRequestFailed(biddingError, null, -1L)
        }
            ?: onBidRequestFailed("No Fill")
    }
}
