// Stand-in for the FairBid SDK (com.fyber:fairbid-sdk 3.19.0, not served here): only the members the adapters use.
package com.fyber.fairbid.ads.interstitial

import com.fyber.fairbid.ads.ImpressionData

interface InterstitialListener {
    fun onShow(placement: String, adInfo: ImpressionData)
    fun onShowFailure(placement: String, adInfo: ImpressionData)
    fun onHide(placement: String)
    fun onClick(placement: String)
    fun onRequestStart(placement: String)
    fun onAvailable(placement: String)
    fun onUnavailable(placement: String)
}
