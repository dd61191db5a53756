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

// Full-screen placements: a non-empty placement loads, show raises the ad's events
abstract class FullscreenPlacements<L : Any> internal constructor() {
    @Volatile
    protected var listener: L? = null
    private val loaded = ConcurrentHashMap<String, ImpressionData>()

    protected abstract fun answerRequest(listener: L, placementId: String, available: Boolean)

    protected abstract fun showEvents(listener: L, placementId: String, impression: ImpressionData?)

    fun request(placementId: String) {
        mainHandler.post {
            if (placementId.isNotEmpty()) loaded[placementId] = ImpressionData()
            listener?.let { answerRequest(it, placementId, placementId.isNotEmpty()) }
        }
    }

    fun isAvailable(placementId: String): Boolean = loaded.containsKey(placementId)

    fun getImpressionData(placementId: String): ImpressionData? = loaded[placementId]

    fun show(placementId: String, activity: Activity) {
        val impression = loaded.remove(placementId)
        mainHandler.post { listener?.let { showEvents(it, placementId, impression) } }
    }
}

object Interstitial : FullscreenPlacements<InterstitialListener>() {
    fun setInterstitialListener(listener: InterstitialListener) {
        this.listener = listener
    }

    override fun answerRequest(listener: InterstitialListener, placementId: String, available: Boolean) {
        listener.onRequestStart(placementId)
        if (available) listener.onAvailable(placementId) else listener.onUnavailable(placementId)
    }

    /**
     * Hiding follows showing at once in this stub, while FairBid calls onHide only when the user
     * closes the ad.
     */
    override fun showEvents(listener: InterstitialListener, placementId: String, impression: ImpressionData?) {
        if (impression == null) return listener.onShowFailure(placementId, ImpressionData())
        listener.onShow(placementId, impression)
        listener.onHide(placementId)
    }
}

object Rewarded : FullscreenPlacements<RewardedListener>() {
    fun setRewardedListener(listener: RewardedListener) {
        this.listener = listener
    }

    override fun answerRequest(listener: RewardedListener, placementId: String, available: Boolean) {
        listener.onRequestStart(placementId)
        if (available) listener.onAvailable(placementId) else listener.onUnavailable(placementId)
    }

    /**
     * onCompletion is always true here and fires at once, while FairBid reports it when the
     * rewarded video ends.
     */
    override fun showEvents(listener: RewardedListener, placementId: String, impression: ImpressionData?) {
        if (impression == null) return listener.onShowFailure(placementId, ImpressionData())
        listener.onShow(placementId, impression)
        listener.onCompletion(placementId, true)
        listener.onHide(placementId)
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
