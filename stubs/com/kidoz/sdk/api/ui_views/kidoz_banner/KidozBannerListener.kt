// Stand-in for the Kidoz SDK's banner listener (com.kidoz.sdk.api.ui_views.kidoz_banner, Kidoz 8.9.2, not served here): only the members the adapters use.
package com.kidoz.sdk.api.ui_views.kidoz_banner

interface KidozBannerListener {
    fun onBannerReady()
    fun onBannerClose()
    fun onBannerViewAdded()
    fun onBannerNoOffers()
    fun onBannerError(message: String)
}
