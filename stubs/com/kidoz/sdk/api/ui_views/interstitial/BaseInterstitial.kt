// Stand-in for the Kidoz SDK's interstitial listeners (com.kidoz.sdk.api.ui_views.interstitial, Kidoz 8.9.2, not served here): only the members the adapters use.
package com.kidoz.sdk.api.ui_views.interstitial

abstract class BaseInterstitial {
    interface IOnInterstitialEventListener {
        fun onReady()
        fun onLoadFailed()
        fun onOpened()
        fun onClosed()
        fun onNoOffers()
    }

    interface IOnInterstitialRewardedEventListener {
        fun onRewardedStarted()
        fun onRewardReceived()
    }
}
