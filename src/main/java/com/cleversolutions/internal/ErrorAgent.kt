package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Holds the place of an agent that could not be created, with the status that says why.
 */
internal class ErrorAgent(index: Int, status: Int, message: String?) : MediationAgent() {
    init {
        this.index = index
        this.currStatus = status
        this.message = message ?: ""
    }

    override fun requestAd() {
        onAdFailedToLoad(message)
    }

    override fun showAd() {
        showFailed(message)
    }
}
