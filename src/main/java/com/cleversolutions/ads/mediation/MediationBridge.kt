package com.cleversolutions.ads.mediation

/**
 * The part of an agent that talks to the network's SDK, when the agent itself cannot extend its listener.
 */
interface MediationBridge {
    fun requestAd(adMarkup: String?)
    fun showAd()
    fun disposeAd()
}
