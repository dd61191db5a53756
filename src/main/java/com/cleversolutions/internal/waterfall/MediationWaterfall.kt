/*
 * Runs one ad waterfall for a single ad type, walking the network entries in netData order and
 * requesting at most one agent at a time. startRequest resets the position and posts run, which
 * creates agents through their adapters, skips entries below startLevel, and stops at the first
 * agent whose request is in flight or whose cpm falls under the floor. The load callbacks either
 * resume the walk after the awaited agent fails or end it on success, and finishOrContinue then
 * either drops a level and asks the controller for the next one, or reports the waterfall
 * finished. agents and netData share indexes, and pendingByNet maps each network name to the agent
 * currently loading for it.
 */
package com.cleversolutions.internal.waterfall

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ErrorAgent
import com.cleversolutions.internal.mediation.AdLoadTimer
import com.cleversolutions.internal.mediation.BannerController
import com.cleversolutions.internal.mediation.LoadCallbacks
import com.cleversolutions.internal.mediation.MediationController
import com.cleversolutions.internal.mediation.MediationInfoData
import com.cleversolutions.internal.mediation.MediationLogger
import com.cleversolutions.internal.mediation.MediationManager
import org.json.JSONException

internal class MediationWaterfall(
    private val adType: AdType,
    private val controller: MediationController,
    private val netData: List<MediationInfoData>,
    private var startLevel: Int,
    private val levelLimit: Int
) : Runnable, MediationInitListener, MediationLogger, LoadCallbacks {
    /**
     * Parallel to netData by index; a null slot means no agent has been created for that entry
     * yet.
     */
    private val agents = arrayOfNulls<MediationAgent?>(netData.size)
    /**
     * Any agent whose cpm is under this value ends the walk; setFloor replaces it.
     */
    private var floor = -5.0
    private val pendingByNet = LinkedHashMap<String, MediationAgent>()
    /**
     * Starts at agents.size so run does nothing until startRequest sets it to 0; onLoaded sets it
     * back to agents.size to mark the walk as ended.
     */
    private var currentIndex = agents.size
    private val timer = AdLoadTimer()

    private fun formatLog(msg: String) = controller.getLogTag() + " Waterfall | " + msg

    /**
     * With debug enabled, debug messages go to verbose output and the rest to debug output plus
     * debugLogger; with debug disabled, only non-debug messages reach debugLogger.
     */
    override fun log(message: String, debug: Boolean) {
        if (MediationManager.isDebugEnabled) {
            val logText = formatLog(message)
            if (debug) Log.v("CAS", logText)
            else {
                Log.d("CAS", logText)
                MediationManager.debugLogger?.log(logText)
            }
        } else if (!debug) {
            MediationManager.debugLogger?.log(formatLog(message))
        }
    }

    override fun logWarning(message: String) {
        Log.w("CAS", formatLog(message))
    }

    // One character per agent describing its current status
    private fun logWaterfall() {
        if (MediationManager.isDebugEnabled) {
            val textList = StringBuilder(controller.getLogTag() + " Waterfall:")
            for (agent in agents) {
                if (agent == null) textList.append(".")
                else {
                    textList.append(
                        when (agent.currStatus) {
                            // Status 0 splits on whether the agent holds a cached ad.
                            0 -> if (agent.isAdCached()) '+' else '*'
                            1 -> '~'
                            2 -> 'T'
                            3 -> '-'
                            4, 6 -> '_'
                            7, 8 -> '>'
                            else -> '?'
                        }
                    )
                }
            }
            Log.v("CAS", textList.toString())
        }
    }

    fun startRequest() {
        currentIndex = 0
        log("Start request with floor: $floor", false)
        CASHandler.post(this)
    }

    override val context: Context? get() = controller.getContextRef().get()

    /**
     * Returns the first cached agent in netData order; while offline, agents not allowed to show
     * without network are skipped.
     */
    fun findReadyAgent(): MediationAgent? {
        val allowInternet = CASHandler.isNetworkConnected()
        for (i in agents.indices) {
            val agent = agents[i] ?: continue
            if (agent.isAdCached()) {
                if (allowInternet || agent.isShowWithoutNetwork()) return agent
                agent.log("Ready but show are not allowed without network connection")
            }
        }
        return null
    }

    /**
     * finishOrContinue decrements startLevel on each true result, so startLevel 3 with levelLimit
     * 1 yields two more levels (3 to 2, 2 to 1) before the waterfall finishes.
     */
    fun isAboveLevel(): Boolean = startLevel > levelLimit

    // -- Handling requests and statuses

    override fun onFailedToLoad(agent: MediationAgent) {
        removePending(agent)
        // Only the agent the timer waits on advances the walk; failures of other agents just clear
        // their pending entry.
        if (timer.isWaiting(agent)) {
            timer.cancel()
            currentIndex++
            run()
        }
    }

    override fun onLoaded(agent: MediationAgent) {
        removePending(agent)
        if (timer.isWaiting(agent)) {
            timer.cancel()
        }
        // Ends the walk when one is running and the loaded agent sits at or before the current
        // position: currentIndex 4 with agent index 2 ends it, while agent index 6 is ignored.
        if (currentIndex < agents.size && currentIndex >= agent.index) {
            currentIndex = agents.size
            finishOrContinue()
        }
    }

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        // Resumes at the same currentIndex, so the slot that waited on adapter init goes through
        // initAgent again.
        run()
    }

    override fun run() {
        // When validateOrPost returns false, nothing runs in this call.
        if (CASHandler.validateOrPost(this)) {
            while (currentIndex < agents.size) {
                val data = netData[currentIndex]
                if (data.lvl < startLevel) currentIndex++
                else {
                    var agent = agents[currentIndex]
                    // Error slots are retried through initAgent on every pass.
                    if (agent == null || agent is ErrorAgent) {
                        val result = initAgent(agent, data)
                        // Negative means an adapter init is pending; onMediationInitialized
                        // restarts run later.
                        if (result < 0) return
                        if (result == 0) {
                            currentIndex++
                            continue
                        }
                        // Result 1 means createAgent stored an agent in this slot.
                        agent = agents[currentIndex] ?: continue
                    }
                    if (agent.cpm < floor) {
                        log("Skipped with floor $floor", true)
                        // break, not skip: the remaining entries are not tried in this pass and
                        // finishOrContinue runs at once.
                        break
                    }
                    // True means a load is in flight or a cached ad was reported, so the walk
                    // waits for a load callback.
                    if (requestAgent(agent)) return
                    currentIndex++
                }
            }
            finishOrContinue()
        } else {
            log("Request was postponed.", true)
        }
    }

    /**
     * Replaces the agent at its index with a new one from the adapter.
     */
    fun tryFreeAgent(agent: MediationAgent) {
        val index = agent.index
        if (index > -1 && index < netData.size) {
            val data = netData[index]
            val adapter = MediationManager.findAdapter(data.net)
            if (adapter == null) {
                logWarning("Try Free agent but Network Adapter not found.")
            } else {
                createAgent(index, adapter, data)
            }
        } else {
            logWarning("Try Free agent with invalid index: $index")
        }
    }

    private fun requestAgent(agent: MediationAgent): Boolean {
        // Status 1 counts as a request already in progress.
        if (agent.currStatus == 1) return true
        try {
            if (agent.isRequestAllowed()) {
                // Statuses 2 and 3 are reset to 0 with a cleared message before retrying; status 2
                // also loses its pending entry.
                if (agent.currStatus == 2) {
                    agent.currStatus = 0
                    agent.message = ""
                    removePending(agent)
                } else if (agent.currStatus == 3) {
                    agent.currStatus = 0
                    agent.message = ""
                }
                // An agent that still has a content listener is not requested, and the walk moves
                // past it.
                if (agent.contentListener != null) {
                    agent.message = "Agent still visible"
                    onAgentUpdated(agent)
                } else if (agent.isAdCached()) {
                    agent.onRequestSuccess()
                    return true
                } else {
                    val net = netData[agent.index].net
                    val pendingAgent = pendingByNet[net]
                    // Allows one loading agent per network name; a second agent of the same
                    // network is skipped with a message.
                    if (pendingAgent == null || pendingAgent == agent) {
                        agent.log("Begin request", true)
                        pendingByNet[net] = agent
                        // The timer records this agent so the load callbacks can tell whether it
                        // is the one the walk waits on.
                        timer.setAgent(agent)
                        timer.start()
                        onAgentUpdated(agent)
                        return true
                    }
                    agent.message = "Another is already processed"
                    onAgentUpdated(agent)
                }
            }
        } catch (e: Throwable) {
            val tag = adType.name + "\t[" + agent.network + "] request error: "
            Log.e("CAS", "Catch " + tag + ":" + e.javaClass.name, e)
            agent.message = e.toString()
            // On any exception the agent is failed, disposed and removed from pending, and false
            // lets run move to the next entry.
            agent.onRequestFailed(120000L, 3)
            agent.safeDisposeAd()
            removePending(agent)
            onAgentUpdated(agent)
        }
        return false
    }

    fun setFloor(value: Double) {
        floor = value
    }

    private fun removePending(agent: MediationAgent) {
        if (!pendingByNet.isEmpty()) {
            val net = netData[agent.index].net
            // Removes the entry only when it belongs to this agent, so another agent loading for
            // the same network keeps its place.
            if (pendingByNet[net] == agent)
                pendingByNet.remove(net)
        }
    }

    private fun finishOrContinue() {
        logWaterfall()
        // Before requesting the next level, the controller hears of any ready agent found so far.
        if (isAboveLevel()) {
            startLevel--
            if (findReadyAgent() != null) {
                controller.onAdReady()
            }
            controller.requestNextLevel()
        } else {
            controller.onWaterfallFinished()
        }
    }

    // -- Creating Agents

    fun getAgents(): Array<MediationAgent?> = agents

    fun getNetData(): List<MediationInfoData> = netData

    /**
     * Returns the first cpm below roof in netData order: null slots use the configured eCPM and
     * status 3 agents get roof + 1 so they never qualify; with roof 2.0 and cpms 3.0, status 3,
     * 1.5 the result is 1.5. Returns -5.0 when none qualifies.
     */
    fun nextCpm(roof: Double): Double {
        var i = 0
        for (agent in agents) {
            // Incremented before use, so i - 1 is the current agent's index.
            i++
            val cpm =
                if (agent == null) getEcpm(netData[i - 1])
                else if (agent.currStatus == 3) roof + 1.0
                else agent.cpm
            if (cpm < roof) return cpm
        }
        return -5.0
    }

    private fun createAgent(i: Int, adapter: MediationAdapter, data: MediationInfoData): Boolean {
        var agent: MediationAgent? = null
        try {
            agent = when (adType) {
                AdType.BANNER -> createBannerAgent(adapter, data)
                AdType.INTERSTITIAL -> adapter.initInterstitial(data)
                AdType.REWARDED -> adapter.initRewarded(data)
                else -> throw NotImplementedError()
            }
            agent.index = i
            agent.loadListener = this
            agent.log("Agent created", true)
        } catch (e: ActivityNotFoundException) {
            log(data.net + " Init Agent delayed: " + e.toString(), false)
        } catch (e: Throwable) {
            log(data.net + " Init agent failed: " + e.toString(), false)
            // Any other failure stores an ErrorAgent with status 6, counted as created, so run
            // retries it on later passes.
            agent = ErrorAgent(i, 6, e.localizedMessage)
        }
        agents[i] = agent
        if (agent != null) {
            agent.initManager(adType, this, getEcpm(data), data)
            controller.onAgentChanged(agent)
            return true
        }
        return false
    }

    @Throws(JSONException::class)
    private fun createBannerAgent(adapter: MediationAdapter, data: MediationInfoData): MediationBannerAgent {
        // The banner path assumes the controller is a BannerController.
        val ctrl = controller as BannerController
        val agent: MediationBannerAgent = try {
            adapter.initBanner(data, ctrl.getAdSize())
        } catch (e: NotImplementedError) {
            adapter.initBanner(data)
        }
        agent.setSize(ctrl.getAdSize())
        agent.validateSize()
        return agent
    }

    /**
     * Uses the position of data in settings.providers to index the eCPM array for this ad type,
     * giving -1.0 when the array is empty or the position is missing or out of range.
     */
    private fun getEcpm(data: MediationInfoData): Double {
        val settings = controller.getManager().getSettings()
        val ecpm = when (adType) {
            AdType.BANNER -> settings.bEcpm
            AdType.INTERSTITIAL -> settings.iEcpm
            AdType.REWARDED -> settings.rEcpm
            else -> return -1.0
        }
        if (ecpm.isNotEmpty()) {
            val index = settings.providers.indexOf(data)
            if (index > -1 && index < ecpm.size) {
                return ecpm[index].toDouble()
            }
        }
        return -1.0
    }

    /**
     * Returns -1 while waiting on adapter init, 0 when the slot should be skipped, and 1 once an
     * agent was created.
     */
    private fun initAgent(agent: MediationAgent?, data: MediationInfoData): Int {
        val adapter = MediationManager.findAdapter(data.net)
        if (adapter == null) {
            if (agent == null) {
                // A missing adapter for a new slot stores an ErrorAgent with status 5 and cpm
                // -1.0, and 0 makes run skip it.
                val error = ErrorAgent(currentIndex, 5, "Adapter not found")
                error.initManager(adType, this, -1.0, data)
                agents[currentIndex] = error
            } else {
                agent.message = "SDK not found"
            }
        } else when (adapter.state) {
            // State 4 subscribes and starts init, state 1 only subscribes, state 0 creates the
            // agent, and any other state skips the slot.
            4 -> {
                adapter.subscribeOnInit(this)
                adapter.initialize()
                return -1
            }
            1 -> {
                adapter.subscribeOnInit(this)
                return -1
            }
            0 -> if (createAgent(currentIndex, adapter, data)) return 1
            else -> {
            }
        }
        return 0
    }

    override fun onAgentUpdated(agent: MediationAgent) {
        controller.onAgentChanged(agent)
        // Statuses 7 and 8 also report the ad as shown to the controller.
        if (agent.currStatus == 7
            || agent.currStatus == 8
        ) {
            controller.onAgentShown()
        }
    }
}
