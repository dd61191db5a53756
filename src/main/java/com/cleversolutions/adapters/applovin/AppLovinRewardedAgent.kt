/*
 * Loads and shows an AppLovin MAX rewarded ad for one bidding unit. It follows the interstitial
 * agent's flow: it loads on request, reports loads to both the base agent and the unit, and maps
 * display, click and hide to the base hooks. Completion is reported only when MAX grants the
 * reward. Video start and completion callbacks do nothing.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent

internal class AppLovinRewardedAgent(private val unit: AppLovinBiddingUnit) : MediationAgent(), MaxRewardedAdListener {

    private var rewardedAd: MaxRewardedAd? = null

    override fun requestAd() {
        // The ad is obtained through getInstance with the activity found at request time. showAd
        // replaces that activity before showing.
        val rewardedAd = MaxRewardedAd.getInstance(unit.adUnitId, unit.sdk, findActivity())
        rewardedAd.setListener(this)
        this.rewardedAd = rewardedAd
        rewardedAd.loadAd()
    }

    override fun showAd() {
        // Points the rewarded ad at the current activity, which may differ from the one used at
        // load time.
        MaxRewardedAd.updateActivity(findActivity())
        rewardedAd!!.showAd()
    }

    override fun isAdCached(): Boolean {
        // Both the base check and MAX's isReady must hold. A null rewardedAd yields false.
        return super.isAdCached() && rewardedAd?.isReady ?: false
    }

    override fun getVersionInfo(): String = AppLovinSdk.VERSION

    override fun onRewardedVideoStarted(ad: MaxAd?) = Unit

    override fun onRewardedVideoCompleted(ad: MaxAd?) = Unit

    /**
     * onAdCompleted fires from the reward grant, not from onRewardedVideoCompleted.
     */
    override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) = onAdCompleted()

    override fun onAdLoaded(ad: MaxAd?) {
        onAdLoaded()
        unit.handleMaxAdLoaded(this, ad)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        onAdFailedToLoad(error?.message)
        unit.handleMaxAdLoadFailed(this, adUnitId, error)
    }

    override fun onAdDisplayed(ad: MaxAd?) = onAdShown()

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        // A display failure reaches showFailed as "code : message".
        showFailed("${error?.code} : ${error?.message}")
    }

    override fun onAdClicked(ad: MaxAd?) = onAdClicked()

    override fun onAdHidden(ad: MaxAd?) = onAdClosed()

}
