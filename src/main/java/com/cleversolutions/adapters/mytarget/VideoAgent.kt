/*
 * Loads and shows a MyTarget rewarded ad from its bidding unit's markup. Each request destroys the
 * previous RewardedAd and loads a new one. Listener events are matched against the ad currently
 * held, so a replaced ad's events are dropped. Display reports the impression and posts the unit's
 * win notice, and the reward callback completes the view.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.mediation.MediationAgent
import com.my.target.ads.Reward
import com.my.target.ads.RewardedAd
import com.my.target.common.MyTargetVersion

class VideoAgent(private val slotId: Int, private val unit: MyTargetBiddingUnit) :
    MediationAgent(), RewardedAd.RewardedAdListener {

    private var rewardedAd: RewardedAd? = null

    override fun getVersionInfo(): String = MyTargetVersion.VERSION

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        destroyMainThread(rewardedAd)
        val ad = RewardedAd(slotId, context)
        ad.setListener(this)
        rewardedAd = ad
        ad.loadFromBid(unit.getAdMarkup() ?: "")
    }

    override fun showAd() {
        val ad = rewardedAd
        // rewardedAd is null before the first request and after a failed load or disposal, so the
        // show fails at once.
        if (ad == null) {
            showFailed("Ad not ready")
        } else {
            ad.show()
        }
    }

    override fun onLoad(ad: RewardedAd) {
        if (ad == rewardedAd) onAdLoaded()
    }

    override fun onNoAd(reason: String, ad: RewardedAd) {
        if (ad != rewardedAd) return
        destroyMainThread(ad)
        rewardedAd = null
        onAdFailedToLoad(reason)
    }

    override fun onDisplay(ad: RewardedAd) {
        if (ad != rewardedAd) return
        onAdShown()
        unit.postWinNotice()
    }

    override fun onClick(ad: RewardedAd) {
        if (ad == rewardedAd) onAdClicked()
    }

    override fun onReward(reward: Reward, ad: RewardedAd) {
        // The Reward payload is not read, and any reward for the current ad counts as completion.
        if (ad == rewardedAd) onAdCompleted()
    }

    override fun onDismiss(ad: RewardedAd) {
        if (ad == rewardedAd) onAdClosed()
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is RewardedAd) {
            target.destroy()
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(rewardedAd)
        rewardedAd = null
    }
}
