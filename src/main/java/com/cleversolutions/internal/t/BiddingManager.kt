/*
 * Coordinates bid requests, win and loss notices, and ad loading for one ad type's bidding units,
 * and keeps the best unit in currentUnit. startBidRequests runs a request task on an IO thread;
 * when it reports back, the list is sorted and the top unit becomes current. A waterfall result
 * then sends notices, and after a bidding win the unit's ad is loaded; a successful load sends
 * loss notices to the rest. Only one request task and one notice task may be pending at a time.
 */
package com.cleversolutions.internal.t

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.AdLoadTimer
import com.cleversolutions.internal.mediation.LoadCallbacks
import com.cleversolutions.internal.mediation.MediationController
import com.cleversolutions.internal.mediation.MediationLogger
import com.cleversolutions.internal.mediation.MediationManager

internal class BiddingManager(
    val adType: AdType,
    val controller: MediationController,
    val bidItems: MutableList<BiddingUnit>
) : Comparator<BiddingUnit>, LoadCallbacks, MediationLogger {

    private var loadTimer = AdLoadTimer()
    private var requestTask: BidRequestTask? = null
    private var noticeTask: BidNoticeTask? = null
    var currentUnit: BiddingUnit? = null
        private set

    override val context: Context
        get() = controller.contextRef.get() as Context

    fun getCurrentCpm() = currentUnit?.cpm ?: -4.0

    /**
     * Hands out the current unit's agent only when the device is online or the agent may show
     * offline. The unit is then cleared and its bid reset, so a second call returns null until a
     * new unit is chosen.
     */
    fun takeReadyAgent(): MediationAgent? {
        val unit = currentUnit ?: return null
        val agent = unit.agent ?: return null
        if (CASHandler.isNetworkConnected() || agent.isShowWithoutNetwork) {
            currentUnit = null
            unit.resetBid()
            unit.agent = null
            return agent
        } else {
            agent.log("Ready but show are not allowed without network connection")
            return null
        }
    }

    fun startBidRequests(bidFloor: Double) {
        if (requestTask == null) {
            log("Start request with floor: $bidFloor")
            val task = BidRequestTask(this, bidFloor)
            requestTask = task
            CASHandler.postIO(task)
        } else logWarning("Start new Bidding Requests but previously are not complete")
    }

    private fun sendLoseNotices() {
        if (noticeTask != null) {
            logWarning("Send Loses Other bid called but previously task not completed")
            return
        }
        val task = BidNoticeTask(this, currentUnit, false, 0.0, 102)
        noticeTask = task
        CASHandler.postIO(task)
    }

    fun sendWaterfallWin(waterfallPrice: Double) {
        if (noticeTask != null) {
            logWarning("Bidding Wins Waterfall called but previously task not completed")
            return
        }
        val task = BidNoticeTask(this, currentUnit, true, waterfallPrice, 102)
        noticeTask = task
        CASHandler.postIO(task)
    }

    fun sendWaterfallLoss(waterfallPrice: Double) {
        if (noticeTask != null) {
            logWarning("Bidding Loses Waterfall called but previously task not completed")
            return
        }
        // With currentUnit cleared first, the task has no winner, so every cached unit gets a loss
        // notice with the waterfall price as the clearing price.
        currentUnit = null
        val task = BidNoticeTask(this, null, false, waterfallPrice, 103)
        noticeTask = task
        CASHandler.postIO(task)
    }

    /**
     * Only the task stored in noticeTask may clear it, so a stale task cannot release the slot
     * held by a newer one.
     */
    fun onWinNoticeDone(task: BidNoticeTask) {
        if (task == noticeTask) {
            logBid("Bidding Win notice complete", currentUnit?.network ?: "", true)
            noticeTask = null
            currentUnit?.let { loadAd(it) }
        } else logWarning("Bidding Win notice done Task mismatch")
    }

    private fun loadAd(unit: BiddingUnit) {
        try {
            // Reuses the unit's agent when there is one and otherwise creates one. The manager
            // becomes its load listener, so onLoaded or onFailedToLoad come back here.
            val agent = unit.agent ?: unit.initAgent()
            unit.initAgent(agent, this)
            agent.loadListener = this
            if (agent.isAdCached) {
                logBid("Ad content already loaded", unit.network, true)
                onLoaded(agent)
            } else {
                logBid("Begin load Ad content", unit.network, true)
                loadTimer.agent = agent
                loadTimer.start()
            }
        } catch (e: Throwable) {
            logWarningWithNetwork("Load content failed: $e", unit.network)
            loadTimer.cancel()
            // On any error the unit is blocked for six minutes with status 3, and after sorting
            // the top unit takes its place only if its ad is cached.
            unit.onRequestFailed(6 * 60 * 1000L, 3)
            controller.updateUnit(unit)
            bidItems.sortWith(this)
            currentUnit = if (bidItems[0].isAdCached) bidItems[0] else null
            controller.onBidUnitsChanged()
        }
    }

    fun onBidRequestDone(task: BidRequestTask) {
        if (task == requestTask) {
            requestTask = null
            // A successful request makes the best unit current even if its ad is not cached yet; a
            // failed one leaves none.
            if (task.isSuccessful) {
                bidItems.sortWith(this)
                controller.updateUnit(bidItems[0])
                currentUnit = bidItems[0]
            } else
                currentUnit = null

            controller.onBidRequestFinished()
        } else logWarning("Bidding request done Task mismatch")
    }

    fun onNoticeDone(task: BidNoticeTask) {
        if (task == noticeTask)
            noticeTask = null
    }

    override fun onAgentStart(agent: MediationAgent) {
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        loadTimer.cancel()

        // An agent status of 2 is handled as a timeout: the unit gets the timeout penalty and
        // becomes the agent's listener for later events. Any other failure detaches the listener
        // and blocks the unit for six minutes.
        if (agent.currStatus == 2) {
            currentUnit?.let {
                it.onRequestTimeout()
                controller.updateUnit(it)
            }
            agent.loadListener = currentUnit
        } else {
            agent.loadListener = null
            currentUnit?.let {
                it.onRequestFailed(6 * 60 * 1000L, 3)
                controller.updateUnit(it)
            }
        }

        bidItems.sortWith(this)
        currentUnit = if (bidItems[0].isAdCached) bidItems[0] else null
        controller.onBidUnitsChanged()
    }

    override fun onLoaded(agent: MediationAgent) {
        loadTimer.cancel()
        sendLoseNotices()
        controller.onBidLoaded()
    }

    /**
     * Units with a cached ad and status 0 sort first; between two such units, or two that are not
     * ready, the higher lastPrice comes first. For example, a ready 1.0 comes before a not-ready
     * 5.0.
     */
    override fun compare(o1: BiddingUnit, o2: BiddingUnit): Int {
        val ready1 = o1.isAdCached && o1.currStatus == 0
        val ready2 = o2.isAdCached && o2.currStatus == 0
        if (ready1 && ready2) {
            // Compare bids by price (Max first)
        } else {
            // Max cached bid gets highest position
            if (ready1) return -1
            if (ready2) return 1
        }
        return o2.lastPrice.compareTo(o1.lastPrice)
    }

    fun sendBidAnalytics(type: Int, network: String) {
        if (MediationManager.isAnalyticsDisabled == true || !CAS.settings.analyticsCollectionEnabled)
            return
        val sh = controller.getSettingsHolder()
        // Bid events are collected only when collect level flag 4 is set
        if (sh.data.collectLvl and 4 != 4)
            return
        val params = Bundle()
        // bid carries the caller's event type, such as 3 for a win notice and 4 for a loss notice
        // sent by BidNoticeTask.
        params.putInt("ad", controller.getAdType().ordinal)
        params.putInt("bid", type)
        params.putString("net", network)
        val waterfallName = sh.data.waterfallName
        if (!waterfallName.isNullOrEmpty())
            params.putString("waterfall", waterfallName)
        CASAnalytics.log("cas_bid", params)
    }

    override fun log(message: String, isVerbose: Boolean) {
        logBid(message, null, isVerbose)
    }

    override fun logWarning(message: String) {
        Log.w("CAS", formatMessage(message))
    }

    fun logWarningWithNetwork(message: String, network: String) {
        Log.w("CAS", formatMessage(message, network))
    }

    /**
     * With debug on, verbose messages go only to Logcat at verbose level, and others go to debug
     * level and the debug logger. With debug off, only non-verbose messages reach the debug
     * logger.
     */
    fun logBid(text: String, network: String?, isVerbose: Boolean) {
        val logManager = MediationManager
        if (logManager.isDebugEnabled) {
            val msg = formatMessage(text, network)
            if (isVerbose) {
                Log.v("CAS", msg)
                return
            }
            Log.d("CAS", msg)
            logManager.debugLogger?.log(msg)
        } else if (!isVerbose) {
            logManager.debugLogger?.log(formatMessage(text, network))
        }
    }

    private fun formatMessage(message: String, network: String? = null): String {
        return "${controller.getLogTag()} Bidding | " +
                if (!network.isNullOrEmpty()) "[$network] $message" else message
    }
}
