/*
 * Requests an Audience Network bid as OpenRTB-style JSON and builds the agent that will load the
 * returned markup. bid gets a bidder token, maps the unit's type to an impression fragment,
 * assembles the payload and posts it. handlePOSTResponse turns a response with no bid into a 204
 * failure. overrideRequestProperty reuses the token from the latest bid call as a request header.
 */
package com.cleversolutions.adapters.audiencenet

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.AdsLogger
import com.facebook.ads.BidderTokenProvider
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.UUID

internal class AudienceNetBiddingUnit(
    type: Int, data: MediationInfo,
    private val appId: String,
    private val platformId: String,
    private val placementId: String,
    private val adSize: AdSize?
) : BiddingUnit(type, data, true) {

    /**
     * Each bid call sets this field, and the request headers read it later, so it holds the token
     * of the most recent request.
     */
    private var bidderToken: String? = null

    override fun bid(context: Context, test: Int, adSettings: AdsSettings, floor: String) {
        bidderToken = BidderTokenProvider.getBidderToken(context)
        // A null or empty token ends the request before any network call.
        if (bidderToken.isNullOrEmpty()) {
            onBidRequestFailed("IDENTITY TOKEN NOT READY YET")
            return
        }
        val requestID = UUID.randomUUID().toString()
        auctionId = requestID
        // Type codes: 1 banner, 2 interstitial, 4 rewarded, 8 native
        val adFormat = when (type) {
            1 -> {
                val height = adSize?.height
                // The height picks the largest supported slot at or below it: 300 gives 250, 100
                // gives 90, 60 gives 50, and 40 fails.
                when {
                    height == null -> {
                        onBidRequestFailed("Banner have no size")
                        return
                    }
                    height > 249 -> """"banner": {"h":250,"w":-1},"""
                    height > 89 -> """"banner": {"h":90,"w":-1},"""
                    height > 49 -> """"banner": {"h":50,"w":-1},"""
                    else -> {
                        onBidRequestFailed("Not supported banner height $height")
                        return
                    }
                }
            }
            // Each fragment ends with a comma because "tagid" follows it inside the same
            // impression object.
            8 -> """"native": {"h":-1,"w":-1},"""
            2 -> """"banner": {"h":0,"w":0},"instl":1,"""
            4 -> """"video": {"h":0,"w":0,"ext":{"videotype":"rewarded"}},"""
            else -> {
                onBidRequestFailed("Not supported ad format")
                return
            }
        }
        val bundle = context.packageName
        // Only a taggedAudience of exactly 1 sets coppa to 1; any other value sends 0.
        val regs = if (adSettings.taggedAudience == 1) 1 else 0
        // The template spans several lines only for reading. trimIndent and the removal of every
        // newline join it into one line, so each break must fall where the joined text is still
        // valid JSON.
        val payload = """
            {"id":"$requestID","imp":[{"id":"$requestID",$adFormat
            "tagid":"$placementId"}],"app":{"bundle":"$bundle","publisher":{"id":"$appId"}},"device":{"ua":"$deviceUserAgent"
            ,"ip":"$ipV4","dnt":0,"lmt":0,"ifa":"$advertId"},"regs":{"coppa":$regs},"user":{"buyeruid":"$bidderToken"},
            "ext":{"platformid":"$platformId"},"at":2,"tmax":2000,"test":$test}
            """.trimIndent().replace("\n", "")
        processPOSTRequest("https://an.facebook.com/$appId/placementbid.ortb", payload)
    }

    override fun handlePOSTResponse(response: JSONObject) {
        super.handlePOSTResponse(response)
        // If the base handler leaves no bid, this reports error 204 with no connection and a time
        // of -1.
        if (bid == null) onBidRequestFailed(BiddingError(204, "Loaded empty Bid", response), null, -1L)
        else onRequestSuccess()
    }

    override fun initAgent(): MediationAgent = when (type) {
        1 -> FacebookBannerAgent(placementId, adMarkup)
        2 -> AudienceNetInterstitialAgent(placementId, adMarkup)
        4 -> AudienceNetRewardedAgent(placementId, adMarkup)
        else -> throw NotImplementedError()
    }

    override fun onBidRequestFailed(error: BiddingError, connection: HttpURLConnection?, time: Long) {
        // When a connection exists, its error and request-ID headers are added to the message
        // before the base handler gets it.
        connection?.apply {
            AdsLogger.d("x-fb-debug: ${getHeaderField("x-fb-debug")}")
            error.message += " ${getHeaderField("x-fb-an-errors")} Request ID:${getHeaderField("x-fb-an-request-id")}"
        }
        super.onBidRequestFailed(error, connection, time)
    }

    override fun overrideRequestProperty(connection: HttpURLConnection) {
        super.overrideRequestProperty(connection)
        connection.setRequestProperty("X-FB-Pool-Routing-Token", bidderToken)
    }
}
