/*
 * Keeps the shown banner in one FrameLayout and cycles it. show takes a ready agent, frees the
 * previous one, moves the new View into the container and starts the refresh timer. When the timer
 * fires, a paused agent delays it again; otherwise the agent is refreshed, the next delay comes
 * from onRefreshed and a load starts. When onAdLoaded runs with no shown banner, it shows one with
 * the last callback.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationBannerAgent

/**
 * Shows banners in one container View and refreshes a shown banner after the settings' interval.
 */
internal class BannerController(context: Context, private val size: AdSize) :
    MediationController(AdType.BANNER, context, size), Runnable {
    val container = FrameLayout(context)
    private val handler = Handler(Looper.getMainLooper())
    private var shownAgent: MediationBannerAgent? = null
    private var callback: AdCallback? = null
    /**
     * Seconds between refreshes.
     */
    private var refreshDelay = MediationManager.getSettings().bannerRefresh.toFloat()

    fun getAdSize(): AdSize = size

    override fun show(callback: AdCallback): Boolean {
        this.callback = callback
        val agent = takeReadyAgent()
        if (agent !is MediationBannerAgent) {
            callback.onShowFailed("No Fill")
            return false
        }
        shownAgent?.onRefreshed()
        shownAgent = agent
        container.removeAllViews()
        agent.getView()?.let {
            agent.detachView()
            container.addView(it)
        }
        agent.show(callback)
        onAgentShown()
        return true
    }

    override fun onAgentShown() {
        super.onAgentShown()
        handler.removeCallbacks(this)
        if (shownAgent?.isRefreshable == true)
            // Non-refreshable banners get no timer.
            handler.postDelayed(this, (refreshDelay * 1000).toLong())
    }

    // Refresh timer
    override fun run() {
        val agent = shownAgent ?: return
        if (agent.isRefreshTimerPause) {
            handler.postDelayed(this, (refreshDelay * 1000).toLong())
            return
        }
        // Cleared before load, so onAdLoaded finds no shown banner and shows the new one.
        shownAgent = null
        refreshDelay = agent.onRefreshed()
        load()
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        val listener = callback ?: return
        // While a banner is shown, a finished load does not replace it.
        if (shownAgent == null) show(listener)
    }
}
