// Stand-in for the FairBid SDK (com.fyber:fairbid-sdk 3.19.0, not served here): only the members the adapters use.
package com.fyber.fairbid.ads.rewarded

import com.fyber.fairbid.ads.ImpressionData

interface RewardedListener {
    fun onShow(placement: String, adInfo: ImpressionData)
    fun onShowFailure(placement: String, adInfo: ImpressionData)
    fun onHide(placement: String)
    fun onClick(placement: String)
    fun onRequestStart(placement: String)
    fun onAvailable(placement: String)
    fun onUnavailable(placement: String)
    fun onCompletion(placement: String, isComplete: Boolean)
}
