/*
 * Runs one load cycle per ad type in a fixed order. Bid requests start first, floored by the price
 * of any waterfall agent that is already ready. The waterfall then runs, and onWaterfallFinished
 * compares the valid bid with the ready waterfall agent. The loading flag spans the whole cycle,
 * so repeated load calls are ignored until finishLoad clears it. The bidding manager and waterfall
 * receive this controller at construction, and the event methods are where their progress moves
 * the cycle on. Showing prefers the bid's agent when its ad is cached and otherwise falls back to
 * the waterfall.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.t.BiddingManager
import com.cleversolutions.internal.waterfall.MediationWaterfall
import java.lang.ref.WeakReference

/**
 * Loads one ad type: the bids first, then the waterfall with the best bid as its floor;
 * the better of the two is shown.
 */
internal open class MediationController(
    private val adType: AdType,
    context: Context,
    size: AdSize?
) {
    /**
     * Held weakly, so the controller does not keep the context passed to it from being garbage
     * collected.
     */
    @JvmField
    val contextRef = WeakReference(context)
    val waterfall: MediationWaterfall
    val bidding: BiddingManager
    private var loading = false

    init {
        val settings = MediationManager.getSettings()
        // This type's eCPM list, indexed like settings.providers.
        val ecpm = when (adType) {
            AdType.BANNER -> settings.bEcpm
            AdType.INTERSTITIAL -> settings.iEcpm
            AdType.REWARDED -> settings.rEcpm
        }
        // Networks by eCPM, the highest first; a network with no eCPM for this type only bids
        val netData = settings.providers
            .filterIndexed { i, _ -> ecpm.isEmpty() || ecpm.getOrElse(i) { 0f } > 0f }
            .sortedByDescending { ecpm.getOrElse(settings.providers.indexOf(it)) { 0f } }
        val levels = netData.map { it.lvl }
        // Example: providers [Facebook, Unity] with iEcpm [0, 2] keep only Unity; with no network
        // left, both the highest and lowest level become 0.
        waterfall = MediationWaterfall(adType, this, netData, levels.maxOrNull() ?: 0, levels.minOrNull() ?: 0)
        // Code of the ad type handed to each adapter's initBidding.
        val typeCode = when (adType) {
            AdType.BANNER -> 1
            AdType.INTERSTITIAL -> 2
            AdType.REWARDED -> 4
        }
        val units = ArrayList<BiddingUnit>()
        // Bidding units come from every provider, including those left out of the waterfall. An
        // adapter that is missing or returns null adds none, and one that throws is logged and
        // skipped so the rest still get their units.
        for (info in settings.providers) {
            try {
                MediationManager.findAdapter(info.net)?.initBidding(typeCode, info, size)?.let { units.add(it) }
            } catch (e: Throwable) {
                Log.w("CAS", "${getLogTag()} [${info.net}] Init bidding failed: $e")
            }
        }
        bidding = BiddingManager(adType, this, units)
    }

    fun getContextRef() = contextRef

    fun getLogTag() = "[${adType.name}]"

    fun getAdType() = adType

    fun getManager() = MediationManager

    fun getSettingsHolder() = MediationManager

    /**
     * Ignored while a cycle runs; the flag stays set until finishLoad.
     */
    fun load() {
        if (loading) return
        loading = true
        // With no bidding units the waterfall starts at once, floored by whatever getCurrentCpm
        // returns.
        if (bidding.bidItems.isEmpty()) {
            startWaterfall()
        } else {
            for (unit in bidding.bidItems) {
                // Adapters behind bidding units whose state is 4 get initialize called before bids
                // are asked for.
                MediationManager.findAdapter(unit.network)?.let { if (it.state == 4) it.initialize() }
            }
            // The bid floor is the price of a waterfall agent that is already ready, or 0.0 when
            // there is none.
            bidding.startBidRequests(waterfall.findReadyAgent()?.cpm ?: 0.0)
        }
    }

    /**
     * Checks the same two sources that takeReadyAgent draws from.
     */
    fun isAdReady(): Boolean =
        bidding.currentUnit?.agent?.isAdCached() == true || waterfall.findReadyAgent() != null

    /**
     * Shows the ready ad; false when there is none.
     */
    open fun show(callback: AdCallback): Boolean {
        val agent = takeReadyAgent()
        // With no agent the callback hears "No Fill" and nothing is shown.
        if (agent == null) {
            callback.onShowFailed("No Fill")
            return false
        }
        agent.show(callback)
        // Subclass hook, reached only after the agent was asked to show.
        onAgentShown()
        return true
    }

    /**
     * The bid is tried first only when its agent has a cached ad; if that gives null, the
     * waterfall's ready agent is used.
     */
    protected fun takeReadyAgent(): MediationAgent? =
        (if (bidding.currentUnit?.agent?.isAdCached() == true) bidding.takeReadyAgent() else null)
            ?: waterfall.findReadyAgent()

    private fun startWaterfall() {
        // The floor must be set before startRequest so that the request uses it.
        waterfall.setFloor(bidding.getCurrentCpm())
        waterfall.startRequest()
    }

    private fun finishLoad() {
        // Clearing the flag before the readiness check lets a new load start even when nothing was
        // loaded.
        loading = false
        if (isAdReady()) onAdLoaded()
        else Log.d("CAS", "${getLogTag()} No ad loaded")
    }

    open fun onAdLoaded() {
        Log.d("CAS", "${getLogTag()} Ad loaded")
    }

    // -- Bidding events

    fun onBidRequestFinished() {
        // The waterfall starts only here once bids exist, with the floor read from the bid result
        // at this moment.
        startWaterfall()
    }

    fun updateUnit(unit: BiddingUnit) {
        Log.v("CAS", "${getLogTag()} [${unit.network}] Bid status ${unit.currStatus}, price ${unit.cpm}")
    }

    // The winning bid could not load its ad: the next bid competes with the waterfall
    fun onBidUnitsChanged() {
        // Outside a cycle a change of bid units is ignored; inside one, the comparison reruns at
        // once against the waterfall's current ready agent.
        if (loading) onWaterfallFinished()
    }

    fun onBidLoaded() {
        // Ends the cycle; finishLoad then reports a load only if isAdReady holds.
        finishLoad()
    }

    // -- Waterfall events

    fun onAdReady() {
        Log.d("CAS", "${getLogTag()} Waterfall has a ready ad")
    }

    fun requestNextLevel() {
        // Keeps requesting while no agent is ready; the first ready agent ends the waterfall and
        // triggers the comparison.
        if (waterfall.findReadyAgent() == null) waterfall.startRequest()
        else onWaterfallFinished()
    }

    fun onWaterfallFinished() {
        val agent = waterfall.findReadyAgent()
        // Only a unit whose currStatus is 0 competes; any other status counts as no bid.
        val unit = bidding.currentUnit?.takeIf { it.currStatus == 0 }
        // The comparison is strict, so at equal prices the waterfall wins. For example, a bid of
        // 3.5 against an agent at 2 takes the first branch, and a bid of 1 against 5 takes the
        // second. When bidding wins the cycle stays open: finishLoad waits for onBidLoaded, or
        // onBidUnitsChanged reruns this comparison.
        if (unit != null && (agent == null || unit.cpm > agent.cpm)) {
            // Bidding wins: the clearing price is the best waterfall price below the bid
            bidding.sendWaterfallWin(waterfall.nextCpm(unit.cpm))
        } else {
            // A loss is sent only when both sides exist, carrying the waterfall price that beat
            // the bid.
            if (unit != null && agent != null) bidding.sendWaterfallLoss(agent.cpm)
            finishLoad()
        }
    }

    fun onAgentChanged(agent: MediationAgent) {
        Log.v("CAS", "${getLogTag()} [${agent.network}] Agent status ${agent.currStatus} ${agent.message}")
    }

    open fun onAgentShown() {
        Log.d("CAS", "${getLogTag()} Ad shown")
    }
}
