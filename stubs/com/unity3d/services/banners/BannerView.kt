// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads 3.7.5, not served here): only the members the adapters use.
package com.unity3d.services.banners

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

enum class BannerErrorCode { NO_FILL }

class BannerErrorInfo(val errorMessage: String, val errorCode: BannerErrorCode)

class UnityBannerSize(width: Int, height: Int)

class BannerView(activity: Activity, private val placementId: String, size: UnityBannerSize) :
    FrameLayout(activity) {

    interface IListener {
        fun onBannerLoaded(banner: BannerView)
        fun onBannerFailedToLoad(banner: BannerView, info: BannerErrorInfo?)
        fun onBannerClick(view: BannerView?)
        fun onBannerLeftApplication(view: BannerView?)
    }

    var listener: IListener? = null
    private var destroyed = false

    /**
     * Any non-empty placement loads here with no request and no creative inside the view, while
     * Unity Ads fetches and shows a banner.
     */
    fun load() {
        Handler(Looper.getMainLooper()).post {
            if (destroyed) return@post
            if (placementId.isNotEmpty()) {
                listener?.onBannerLoaded(this)
            } else {
                listener?.onBannerFailedToLoad(
                    this, BannerErrorInfo("No fill for placement ", BannerErrorCode.NO_FILL)
                )
            }
        }
    }

    fun destroy() {
        destroyed = true
        listener = null
    }
}
