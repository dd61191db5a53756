// Stand-in for the FairBid SDK (com.fyber:fairbid-sdk 3.19.0, not served here): only the members the adapters use.
package com.fyber.fairbid.ads.banner

import android.view.ViewGroup
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.RequestFailure

interface BannerListener {
    fun onError(placementId: String, error: BannerError)
    fun onLoad(placementId: String)
    fun onShow(placementId: String, impressionData: ImpressionData)
    fun onClick(placementId: String)
    fun onRequestStart(placementId: String)
}

class BannerError internal constructor(val failure: RequestFailure, val errorMessage: String)

class BannerOptions {
    internal var container: ViewGroup? = null
        private set

    fun placeInContainer(container: ViewGroup): BannerOptions {
        this.container = container
        return this
    }
}
