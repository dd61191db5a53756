package com.cleversolutions.adapters.fairbid

/**
 * Checks the loaded interstitial again once its Impression Data had not arrived yet
 * (posted by FairBidInterstitialAgent with CASHandler.main(1000, ...)).
 */
internal class LoadedCheckTask(private val agent: FairBidInterstitialAgent) : Runnable {
    override fun run() {
        agent.checkLoadedAd()
    }
}
