// Stand-in for the FairBid SDK (com.fyber:fairbid-sdk 3.19.0, not served here): only the members the adapters use.
package com.fyber.fairbid.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener
import java.util.concurrent.ConcurrentHashMap

class ImpressionData internal constructor() {
    enum class PriceAccuracy { UNDISCLOSED, PROGRAMMATIC }

    val netPayout: Double = loadedNetPayout
    val demandSource: String? = loadedDemandSource
    val currency: String = "USD"
    private val priceAccuracy: PriceAccuracy = loadedPriceAccuracy

    fun getPriceAccuracy(): PriceAccuracy = priceAccuracy

    companion object {
        // What the next loaded ad reports (price of one impression, in USD).
        @Volatile
        var loadedNetPayout: Double = 0.001
        @Volatile
        var loadedPriceAccuracy: PriceAccuracy = PriceAccuracy.PROGRAMMATIC
        @Volatile
        var loadedDemandSource: String? = "FairBid"
    }
}

enum class RequestFailure { NO_FILL }

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

object Interstitial {
    @Volatile
    private var listener: InterstitialListener? = null
    private val loaded = ConcurrentHashMap<String, ImpressionData>()

    @JvmStatic
    fun setInterstitialListener(listener: InterstitialListener) {
        this.listener = listener
    }

    @JvmStatic
    fun request(placementId: String) {
        mainHandler.post {
            listener?.onRequestStart(placementId)
            if (placementId.isEmpty()) {
                listener?.onUnavailable(placementId)
            } else {
                loaded[placementId] = ImpressionData()
                listener?.onAvailable(placementId)
            }
        }
    }

    @JvmStatic
    fun isAvailable(placementId: String): Boolean = loaded.containsKey(placementId)

    @JvmStatic
    fun getImpressionData(placementId: String): ImpressionData? = loaded[placementId]

    @JvmStatic
    fun show(placementId: String, activity: Activity) {
        val impression = loaded.remove(placementId)
        mainHandler.post {
            if (impression == null) {
                listener?.onShowFailure(placementId, ImpressionData())
            } else {
                listener?.onShow(placementId, impression)
                listener?.onHide(placementId)
            }
        }
    }
}

object Rewarded {
    @Volatile
    private var listener: RewardedListener? = null
    private val loaded = ConcurrentHashMap<String, ImpressionData>()

    @JvmStatic
    fun setRewardedListener(listener: RewardedListener) {
        this.listener = listener
    }

    @JvmStatic
    fun request(placementId: String) {
        mainHandler.post {
            listener?.onRequestStart(placementId)
            if (placementId.isEmpty()) {
                listener?.onUnavailable(placementId)
            } else {
                loaded[placementId] = ImpressionData()
                listener?.onAvailable(placementId)
            }
        }
    }

    @JvmStatic
    fun isAvailable(placementId: String): Boolean = loaded.containsKey(placementId)

    @JvmStatic
    fun getImpressionData(placementId: String): ImpressionData? = loaded[placementId]

    @JvmStatic
    fun show(placementId: String, activity: Activity) {
        val impression = loaded.remove(placementId)
        mainHandler.post {
            if (impression == null) {
                listener?.onShowFailure(placementId, ImpressionData())
            } else {
                listener?.onShow(placementId, impression)
                listener?.onCompletion(placementId, true)
                listener?.onHide(placementId)
            }
        }
    }
}

object Banner {
    @Volatile
    private var listener: BannerListener? = null
    private val shown = ConcurrentHashMap<String, View>()

    @JvmStatic
    fun setBannerListener(listener: BannerListener) {
        this.listener = listener
    }

    @JvmStatic
    fun show(placementId: String, options: BannerOptions, activity: Activity) {
        mainHandler.post {
            listener?.onRequestStart(placementId)
            if (placementId.isEmpty()) {
                listener?.onError(placementId, BannerError(RequestFailure.NO_FILL, "No fill"))
                return@post
            }
            val adView = View(activity)
            shown.put(placementId, adView)?.let { (it.parent as? ViewGroup)?.removeView(it) }
            options.container?.addView(adView)
            listener?.onLoad(placementId)
            listener?.onShow(placementId, ImpressionData())
        }
    }

    @JvmStatic
    fun destroy(placementId: String) {
        val adView = shown.remove(placementId) ?: return
        (adView.parent as? ViewGroup)?.removeView(adView)
    }
}
