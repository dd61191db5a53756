/*
 * When run, sends one win notice GET to the given URL and logs the outcome through the unit's
 * current agent. With no agent, nothing is logged.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import org.json.JSONObject

class WinNoticeTask(
    private val url: String,
    private val unit: MyTargetBiddingUnit
) : Runnable, BiddingResponseListener {

    override fun run() {
        MyTargetBiddingUnit.processGetRequest(unit, url, this)
    }

    override fun onBidResponse(response: JSONObject) {
        unit.agent?.log("Billing notice sent")
    }

    override fun onBidError(error: BiddingError) {
        unit.agent?.log("Billing notice failed")
    }
}
