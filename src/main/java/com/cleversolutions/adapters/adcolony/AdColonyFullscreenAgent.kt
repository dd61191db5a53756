/*
 * Loads and shows one AdColony interstitial or rewarded ad for a zone, passing all work to an
 * inner Bridge. Bridge is both the SDK interstitial listener and the reward listener. requestAd
 * hands optional markup to the bridge, and a fill for the matching zone stores the ad, which
 * isAdCached then requires. Later callbacks compare against the stored ad before reporting close,
 * expiry, click or show. showAd registers the bridge for rewards only in rewarded mode and calls
 * show on the stored ad, so it must follow a successful load.
 */
package com.cleversolutions.adapters.adcolony

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBridge

class AdColonyFullscreenAgent(
    zone: String,
    isRewarded: Boolean,
    private val adMarkup: String?
) : MediationAgent() {

    /**
     * Inner class, so its callbacks can call the outer agent's onAdLoaded, onAdShown and related
     * methods directly.
     */
    private inner class Bridge(
        private val zoneId: String,
        private val isRewarded: Boolean
    ) : AdColonyInterstitialListener(), MediationBridge, AdColonyRewardListener {

        /**
         * Set only when a fill passes the zone and reward checks; cleared by disposeAd.
         */
        var interstitial: AdColonyInterstitial? = null

        override fun disposeAd() {
            interstitial?.destroy()
            interstitial = null
        }

        override fun onClosed(interstitial: AdColonyInterstitial?) {
            // Callbacks for any ad other than the stored one are ignored.
            if (this.interstitial == interstitial) {
                onAdClosed()
            }
        }

        override fun onExpiring(interstitial: AdColonyInterstitial?) {
            if (this.interstitial == interstitial) {
                onAdFailedToLoad("Content expiring", 1f)
            }
        }

        override fun onLeftApplication(interstitial: AdColonyInterstitial?) {
            if (this.interstitial == interstitial) {
                onAdClicked()
            }
        }

        override fun onOpened(interstitial: AdColonyInterstitial?) {
            if (this.interstitial == interstitial) {
                onAdShown()
            }
        }

        override fun onRequestFilled(ad: AdColonyInterstitial?) {
            if (zoneId == ad?.zoneID) {
                if (isRewarded) {
                    // In rewarded mode, a zone the SDK reports as not rewarded has its ad
                    // destroyed and fails; a null zone lets the ad through.
                    val zone = AdColony.getZone(zoneId)
                    if (zone != null && !zone.isRewarded) {
                        ad?.destroy()
                        onAdFailedToLoad("Zone used for rewarded video have no reward option", 600f)
                        return
                    }
                }
                interstitial = ad
                onAdLoaded()
            }
        }

        override fun requestAd(adMarkup: String?) {
            val options = AdColonyAdOptions()
            // Markup is set as the "adm" option even when empty; only the log line is skipped.
            adMarkup?.run {
                if (isNotEmpty()) log("Load ad with adm : $this")
                options.setOption("adm", this)
            }
            AdColony.requestInterstitial(zoneId, this, options)
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (zoneId == zone?.zoneID) {
                when {
                    // Only zoneType 0 is accepted for fullscreen; other types fail before validity
                    // is checked.
                    zone.zoneType != 0 ->
                        onAdFailedToLoad("Ad Zone have invalid format")
                    zone.isValid -> onAdFailedToLoad("No Fill")
                    else -> onAdFailedToLoad("Ad Zone invalid")
                }
            }
        }

        override fun onClicked(interstitial: AdColonyInterstitial?) {
        }

        override fun showAd() {
            // The reward listener is set just before showing, so the coming reward callback
            // reaches this bridge.
            if (isRewarded) {
                AdColony.setRewardListener(this)
            }
            // A false result from show becomes an exception for the caller; with no stored ad the
            // non-null assertion throws instead.
            if (!interstitial!!.show()) {
                throw Exception("Show failed. Look at AdColony console for details.")
            }
        }

        /**
         * Any reward callback reports completion; the reward contents are not checked.
         */
        override fun onReward(reward: AdColonyReward) {
            onAdCompleted()
        }

    }

    private val bridge = Bridge(zone, isRewarded)

    /**
     * Base dispose runs first, then the stored ad is destroyed and cleared.
     */
    override fun disposeAd() {
        super.disposeAd()
        bridge.disposeAd()
    }

    override fun getVersionInfo(): String = "4.6.4"

    override fun isShowWithoutNetwork(): Boolean = false

    /**
     * Cached only when the base state says so and a filled ad is stored.
     */
    override fun isAdCached(): Boolean = super.isAdCached() && bridge.interstitial != null

    override fun requestAd() {
        bridge.requestAd(adMarkup)
    }

    override fun showAd() {
        bridge.showAd()
    }

}
