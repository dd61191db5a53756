/*
 * Runs one bid round. It starts bids on the eligible units of a BiddingManager, then polls every
 * 10 ms until they answer or time out. Finally it posts the outcome through CASHandler to
 * manager.onBidRequestDone.
 */
package com.cleversolutions.internal.t

import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.MediationManager

/**
 * Asks every allowed bidding unit for a bid on the IO thread and waits for their answers.
 */
internal class BidRequestTask(
    private val manager: BiddingManager,
    private val bidFloor: Double
) : Runnable {
    var isSuccessful = false
        private set

    override fun run() {
        val started = ArrayList<com.cleversolutions.ads.bidding.BiddingUnit>()
        for (unit in manager.bidItems) {
            // A unit with a ready bid keeps it
            if (unit.isAdCached && unit.currStatus == 0) continue
            if (!unit.isRequestAllowed()) continue
            // Each unit may block here for up to BID_TIMEOUT while its adapter's state is 1; a
            // unit whose adapter does not end at state 0 is logged and skipped.
            if (!waitAdapterReady(unit.network)) {
                manager.logBid("Network not initialized", unit.network, false)
                continue
            }
            manager.logBid("Begin bid request", unit.network, true)
            started.add(unit)
            unit.startBid(manager, bidFloor)
        }
        // The deadline starts after the last bid was started, so a run can exceed BID_TIMEOUT when
        // adapters were slow to get ready.
        val deadline = System.currentTimeMillis() + BID_TIMEOUT
        while (started.any { it.currStatus == 1 } && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
        }
        // Units still at status 1 are told of the timeout; the others keep their own result.
        for (unit in started) {
            if (unit.currStatus == 1) {
                manager.logBid("Bid timeout", unit.network, false)
                unit.onRequestTimeout()
            }
        }
        // Counts units with a kept earlier bid as well as new ones.
        isSuccessful = manager.bidItems.any { it.isAdCached && it.currStatus == 0 }
        CASHandler.post { manager.onBidRequestDone(this) }
    }

    private fun waitAdapterReady(net: String): Boolean {
        // An unknown network fails at once, without waiting.
        val adapter = MediationManager.findAdapter(net) ?: return false
        val deadline = System.currentTimeMillis() + BID_TIMEOUT
        while (adapter.state == 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
        }
        return adapter.state == 0
    }

    companion object {
        const val BID_TIMEOUT = 5000L
    }
}
