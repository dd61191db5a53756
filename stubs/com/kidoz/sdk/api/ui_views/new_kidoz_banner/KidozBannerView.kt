// Stand-in for the Kidoz SDK's banner view (com.kidoz.sdk.api.ui_views.new_kidoz_banner, Kidoz 8.9.2, not served here): only the members the adapters use.
package com.kidoz.sdk.api.ui_views.new_kidoz_banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener

enum class BANNER_POSITION { BOTTOM_CENTER }

/**
 * In this stub load always reports onBannerReady on the main looper, while the Kidoz banner
 * requests an ad and can report no offers or an error.
 */
class KidozBannerView(context: Context) : FrameLayout(context) {
    private var bannerListener: KidozBannerListener? = null

    var bannerPosition: BANNER_POSITION = BANNER_POSITION.BOTTOM_CENTER

    fun setKidozBannerListener(listener: KidozBannerListener?) {
        bannerListener = listener
    }

    fun setLayoutWithoutShowing() {
        visibility = GONE
    }

    fun load() {
        Handler(Looper.getMainLooper()).post { bannerListener?.onBannerReady() }
    }

    fun show() {
        visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }

    fun destroy() {
        bannerListener = null
        visibility = GONE
    }
}
