// Stand-in for AppLovin MAX (com.applovin:applovin-sdk 10.3.3, not served here): only the members the adapters use.
// A loaded ad reports MaxAd.loadedAdRevenue (negative: unknown) and MaxAd.loadedAdNetworkName as they are at its load.
package com.applovin.mediation

interface MaxAd {
    val networkName: String
    val revenue: Double

    companion object {
        @JvmStatic var loadedAdRevenue: Double = 0.001
        @JvmStatic var loadedAdNetworkName: String = "AppLovin"
    }
}

interface MaxError {
    val code: Int
    val message: String?
    val adLoadFailureInfo: String?
}

interface MaxReward

class MaxAdFormat private constructor() {
    companion object {
        @JvmField val BANNER = MaxAdFormat()
        @JvmField val LEADER = MaxAdFormat()
        @JvmField val MREC = MaxAdFormat()
    }
}

interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd?)
    fun onAdLoadFailed(adUnitId: String?, error: MaxError?)
    fun onAdDisplayed(ad: MaxAd?)
    fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?)
    fun onAdClicked(ad: MaxAd?)
    fun onAdHidden(ad: MaxAd?)
}

interface MaxRewardedAdListener : MaxAdListener {
    fun onRewardedVideoStarted(ad: MaxAd?)
    fun onRewardedVideoCompleted(ad: MaxAd?)
    fun onUserRewarded(ad: MaxAd?, reward: MaxReward?)
}

interface MaxAdViewAdListener : MaxAdListener {
    fun onAdExpanded(ad: MaxAd?)
    fun onAdCollapsed(ad: MaxAd?)
}

internal class StandInMaxAd : MaxAd {
    override val networkName: String = MaxAd.loadedAdNetworkName
    override val revenue: Double = MaxAd.loadedAdRevenue
}

internal class StandInMaxError(
    override val code: Int,
    override val message: String?,
    override val adLoadFailureInfo: String?
) : MaxError {
    internal companion object {
        const val NO_FILL = 204
        const val FULLSCREEN_AD_NOT_READY = -24

        fun noFill() = StandInMaxError(NO_FILL, "No Fill", "No ad unit id")
        fun notReady() = StandInMaxError(FULLSCREEN_AD_NOT_READY, "Ad not ready", null)
    }
}

internal object StandInMaxReward : MaxReward
