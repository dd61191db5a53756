package com.cleversolutions.ads

/**
 * Events of the ad that the app shows.
 */
interface AdCallback {
    fun onShown()
    fun onShowFailed(message: String)
    fun onClicked()
    fun onComplete()
    fun onClosed()
}
