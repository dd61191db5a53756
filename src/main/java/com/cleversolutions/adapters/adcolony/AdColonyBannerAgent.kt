/*
 * Loads and holds one AdColony banner view for a zone, turning the agent's size index into an
 * AdColony size. requestAd sends the request with optional markup. The private listener ignores
 * callbacks for other zones and checks that the view can be made visible. It then swaps the view
 * in through detachView and setView before reporting the load. Views are released through
 * destroyMainThread, whose callback calls destroy on AdColony views, and both disposeAd and every
 * refresh go through that path.
 */
package com.cleversolutions.adapters.adcolony

import android.view.View
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyZone
import com.cleversolutions.ads.mediation.MediationBannerAgent

class AdColonyBannerAgent(val zoneId: String, private val adMarkup: String?) :
    MediationBannerAgent() {

    /**
     * One listener per agent, holding a back reference used to report events.
     */
    private val listener = BannerListener(this)

    private var adView: AdColonyAdView? = null

    override fun getView(): AdColonyAdView? = adView

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(adView)
        setView(null)
    }

    /**
     * Runs for any target passed to destroyMainThread; only AdColony views are destroyed here.
     */
    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is AdColonyAdView) {
            target.destroy()
        }
    }

    /**
     * The current view is released before the base refresh logic runs.
     */
    override fun onRefreshed(): Float {
        disposeAd()
        return super.onRefreshed()
    }

    override fun requestAd() {
        val options = AdColonyAdOptions()
        // Markup is set as the "adm" option even when empty; only the log line is skipped.
        adMarkup?.run {
            if (isNotEmpty()) log("Load ad with adm : $this")
            options.setOption("adm", this)
        }
        // loadedSizeIndex 1 requests a leaderboard, 2 a medium rectangle, and any other value the
        // standard banner.
        val size = when (loadedSizeIndex) {
            1 -> AdColonyAdSize.LEADERBOARD
            2 -> AdColonyAdSize.MEDIUM_RECTANGLE
            else -> AdColonyAdSize.BANNER
        }
        AdColony.requestAdView(zoneId, listener, size, options)
        super.requestAd()
    }

    fun setView(view: AdColonyAdView?) {
        adView = view
    }

    override fun getVersionInfo(): String = "4.6.4"

    private class BannerListener(private val agent: AdColonyBannerAgent) :
        AdColonyAdViewListener() {

        override fun onRequestFilled(view: AdColonyAdView?) {
            when {
                view == null -> agent.onAdFailedToLoad("Loaded Null view")
                // A filled view for another zone is ignored without reporting anything.
                agent.zoneId == view.zoneId -> {
                    // A view that stays hidden after being made visible is blocked by the system
                    view.visibility = View.VISIBLE
                    if (view.visibility != View.VISIBLE) {
                        // The rejected view is destroyed before the failure is reported, so it is
                        // never handed to the agent.
                        destroyAdView(agent, view)
                        agent.onAdFailedToLoad("Ad blocked by OS", 360f)
                    } else {
                        // Any previously attached view is detached before the new one is stored.
                        agent.detachView()
                        agent.setView(view)
                        agent.onAdLoaded()
                    }
                }
            }
        }

        override fun onOpened(view: AdColonyAdView?) {
            if (agent.zoneId == view?.zoneId) {
                agent.onAdShown()
            }
        }

        override fun onClicked(view: AdColonyAdView?) {
        }

        override fun onClosed(view: AdColonyAdView?) {
        }

        /**
         * Leaving the application is what this agent reports as a click, since onClicked does
         * nothing.
         */
        override fun onLeftApplication(view: AdColonyAdView?) {
            if (agent.zoneId == view?.zoneId) {
                agent.onAdClicked()
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (agent.zoneId == zone?.zoneID) {
                when {
                    // Only zoneType 1 is accepted as banner; any other type fails with a format
                    // message before validity is checked.
                    zone.zoneType != 1 ->
                        agent.onAdFailedToLoad("Ad Zone have not Banner format")
                    zone.isValid -> agent.onAdFailedToLoad("No Fill")
                    else -> agent.onAdFailedToLoad("Ad Zone invalid")
                }
            }
        }
    }

    companion object {
        /**
         * Routes a view through the agent's main-thread destruction, which ends in
         * onDestroyMainThread.
         */
        fun destroyAdView(agent: AdColonyBannerAgent, view: Any) = agent.destroyMainThread(view)
    }
}
