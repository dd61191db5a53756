/*
 * Loads and shows a MyTarget interstitial from its bidding unit's markup. Each request destroys
 * the previous ad and loads a new one from the bid. Callbacks count only for the ad currently
 * held, so events of a replaced ad are ignored. The win notice goes out when the ad is displayed,
 * not when it loads.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.mediation.MediationAgent
import com.my.target.ads.InterstitialAd
import com.my.target.common.MyTargetVersion

class InterstitialAgent(private val slotId: Int, private val unit: MyTargetBiddingUnit) :
    MediationAgent(), InterstitialAd.InterstitialAdListener {

    private var interstitial: InterstitialAd? = null

    override fun getVersionInfo(): String = MyTargetVersion.VERSION

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        destroyMainThread(interstitial)
        val ad = InterstitialAd(slotId, context)
        ad.setListener(this)
        interstitial = ad
        ad.loadFromBid(unit.getAdMarkup() ?: "")
    }

    override fun showAd() {
        val ad = interstitial
        // interstitial is null before the first request and after a failed load or disposal, and
        // then the show fails at once.
        if (ad == null) {
            showFailed("Ad not ready")
        } else {
            ad.show()
        }
    }

    override fun onLoad(ad: InterstitialAd) {
        if (ad == interstitial) onAdLoaded()
    }

    override fun onNoAd(reason: String, ad: InterstitialAd) {
        if (ad != interstitial) return
        destroyMainThread(ad)
        interstitial = null
        onAdFailedToLoad(reason)
    }

    override fun onDisplay(ad: InterstitialAd) {
        if (ad != interstitial) return
        onAdShown()
        unit.postWinNotice()
    }

    override fun onClick(ad: InterstitialAd) {
        if (ad == interstitial) onAdClicked()
    }

    override fun onDismiss(ad: InterstitialAd) {
        if (ad == interstitial) onAdClosed()
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // Only InterstitialAd targets are destroyed here; other objects go to the base class only.
        if (target is InterstitialAd) {
            target.destroy()
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(interstitial)
        interstitial = null
    }
}
