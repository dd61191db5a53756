/*
 * Runs on an IO thread to send win or loss notices to bidding units, then reports back to the
 * manager. With a unit and winNotice set, it works out a clearing price and sends only a win
 * notice. Otherwise it sends loss notices to every other cached unit. A win finishes through
 * onBidResponse or onBidError, posted to the handler, while a loss finishes inline through
 * onNoticeDone.
 */
package com.cleversolutions.internal.t

import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.basement.CASHandler
import org.json.JSONObject

internal class BidNoticeTask(
    val manager: BiddingManager,
    private val unit: BiddingUnit?,
    private val winNotice: Boolean,
    private var price: Double,
    private val code: Int
) : Runnable, BiddingResponseListener {

    override fun onBidResponse(response: JSONObject) {
        CASHandler.post {
            manager.onWinNoticeDone(this)
        }
    }

    override fun onBidError(error: BiddingError) {
        onBidResponse(JSONObject())
    }

    override fun run() {

        if (price < 0.0)
            price = 0.0

        if (unit != null) {
            if (winNotice) {
                // Looking for second max price for clearing calculation
                manager.bidItems.forEach {
                    if (it != unit && price < it.cpm && it.cpm < unit.cpm)
                        price = it.cpm
                }

                // No clearing price found, fall back to 80% of own price
                if (price < 0.00001) {
                    price = unit.cpm * 0.80
                }

                manager.logBid(
                    "Send Win notice, clearing price: $price",
                    unit.network,
                    true
                )

                if (unit.callBidFromIOThread && unit.bid?.waitWinLoseNotice == true)
                    manager.sendBidAnalytics(3, unit.network)

                unit.sendWinNotice(price, this)

                return
            }
            // For loss notices sent after this unit won, the winner's own cpm is reported as the
            // clearing price.
            price = unit.cpm
        }

        manager.bidItems.forEach {
            try {
                if (it != unit && it.isAdCached) {
                    manager.logBid(
                        "Send Loss notice, clearing price: $price",
                        it.network,
                        true
                    )
                    if (it.callBidFromIOThread && it.bid?.waitWinLoseNotice == true)
                        manager.sendBidAnalytics(4, it.network)

                    it.sendLossNotice(code, price)
                }
            } catch (e: Throwable) {
                manager.logWarningWithNetwork("Send Loss notice failed: $e", it.network)
            }
        }

        manager.onNoticeDone(this)
    }

}
