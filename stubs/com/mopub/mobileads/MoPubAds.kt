// Stand-in for the MoPub SDK (com.mopub:mopub-sdk 5.18.0, not served here), package com.mopub.mobileads: only the members the adapters use.
package com.mopub.mobileads

import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.mopub.common.MoPubReward
import java.util.Collections

private fun postMain(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

enum class MoPubErrorCode { NO_FILL, VIDEO_NOT_AVAILABLE }

interface MoPubRewardedAdListener {
    fun onRewardedAdLoadSuccess(adUnitId: String)
    fun onRewardedAdLoadFailure(adUnitId: String, errorCode: MoPubErrorCode)
    fun onRewardedAdStarted(adUnitId: String)
    fun onRewardedAdShowError(adUnitId: String, errorCode: MoPubErrorCode)
    fun onRewardedAdClicked(adUnitId: String)
    fun onRewardedAdClosed(adUnitId: String)
    fun onRewardedAdCompleted(adUnitIds: Set<String>, reward: MoPubReward)
}

object MoPubRewardedAds {
    private var listener: MoPubRewardedAdListener? = null
    private val loaded: MutableSet<String> = Collections.synchronizedSet(HashSet())

    @JvmStatic
    fun setRewardedAdListener(listener: MoPubRewardedAdListener?) {
        this.listener = listener
    }

    @JvmStatic
    fun hasRewardedAd(adUnitId: String): Boolean = loaded.contains(adUnitId)

    /**
     * Any non-empty ad unit id always loads here without a network request, and an empty one fails
     * with NO_FILL, while the MoPub SDK fetches an ad and can fail for other reasons.
     */
    @JvmStatic
    fun loadRewardedAd(adUnitId: String, requestParameters: MoPubRewardedAdManager.RequestParameters?) {
        postMain {
            if (adUnitId.isEmpty()) {
                listener?.onRewardedAdLoadFailure(adUnitId, MoPubErrorCode.NO_FILL)
            } else {
                loaded.add(adUnitId)
                listener?.onRewardedAdLoadSuccess(adUnitId)
            }
        }
    }

    /**
     * Nothing is shown in this stub: a loaded unit at once reports started, completed with a
     * reward, and closed, while MoPub displays a full-screen ad that the user can close before the
     * reward.
     */
    @JvmStatic
    fun showRewardedAd(adUnitId: String) {
        if (!loaded.remove(adUnitId)) {
            postMain { listener?.onRewardedAdShowError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE) }
            return
        }
        postMain {
            listener?.onRewardedAdStarted(adUnitId)
            listener?.onRewardedAdCompleted(setOf(adUnitId), MoPubReward())
            listener?.onRewardedAdClosed(adUnitId)
        }
    }
}

object MoPubRewardedAdManager {
    class RequestParameters(keywords: String?, userDataKeywords: String?, location: Location?)

    @JvmStatic
    fun updateActivity(activity: Activity) {
    }
}

class MoPubView(context: Context) : FrameLayout(context) {
    enum class MoPubAdSize { HEIGHT_50, HEIGHT_90, HEIGHT_250 }

    interface BannerAdListener {
        fun onBannerLoaded(banner: MoPubView)
        fun onBannerFailed(view: MoPubView?, error: MoPubErrorCode?)
        fun onBannerClicked(view: MoPubView?)
        fun onBannerExpanded(view: MoPubView?)
        fun onBannerCollapsed(view: MoPubView?)
    }

    var bannerAdListener: BannerAdListener? = null
    var adUnitId: String? = null
    var keywords: String? = null
    var userDataKeywords: String? = null
    var adWidth: Int = 0
        private set
    var adHeight: Int = 0
        private set

    private var destroyed = false

    fun setAutorefreshEnabled(enabled: Boolean) {
    }

    fun setTesting(testing: Boolean) {
    }

    /**
     * This stub fetches no creative: it sets a fixed width and height for each size and reports
     * loaded, while MoPub requests a real banner.
     */
    fun loadAd(adSize: MoPubAdSize) {
        val unit = adUnitId
        postMain {
            if (destroyed) return@postMain
            if (unit.isNullOrEmpty()) {
                bannerAdListener?.onBannerFailed(this, MoPubErrorCode.NO_FILL)
                return@postMain
            }
            when (adSize) {
                MoPubAdSize.HEIGHT_50 -> { adWidth = 320; adHeight = 50 }
                MoPubAdSize.HEIGHT_90 -> { adWidth = 728; adHeight = 90 }
                MoPubAdSize.HEIGHT_250 -> { adWidth = 300; adHeight = 250 }
            }
            bannerAdListener?.onBannerLoaded(this)
        }
    }

    fun destroy() {
        destroyed = true
        bannerAdListener = null
        removeAllViews()
    }
}

class MoPubInterstitial(activity: Activity, private val adUnitId: String) {
    interface InterstitialAdListener {
        fun onInterstitialLoaded(view: MoPubInterstitial?)
        fun onInterstitialFailed(view: MoPubInterstitial?, error: MoPubErrorCode?)
        fun onInterstitialShown(view: MoPubInterstitial?)
        fun onInterstitialClicked(view: MoPubInterstitial?)
        fun onInterstitialDismissed(view: MoPubInterstitial?)
    }

    var interstitialAdListener: InterstitialAdListener? = null
    var keywords: String? = null
    var userDataKeywords: String? = null
    var isReady: Boolean = false
        private set

    private var destroyed = false

    fun setTesting(testing: Boolean) {
    }

    fun load() {
        postMain {
            if (destroyed) return@postMain
            if (adUnitId.isEmpty()) {
                interstitialAdListener?.onInterstitialFailed(this, MoPubErrorCode.NO_FILL)
            } else {
                isReady = true
                interstitialAdListener?.onInterstitialLoaded(this)
            }
        }
    }

    /**
     * In this stub, shown and dismissed fire together and nothing is displayed, while in MoPub
     * dismissal waits for the user to close the ad.
     */
    fun show(): Boolean {
        if (!isReady || destroyed) return false
        isReady = false
        postMain {
            interstitialAdListener?.onInterstitialShown(this)
            interstitialAdListener?.onInterstitialDismissed(this)
        }
        return true
    }

    fun destroy() {
        destroyed = true
        isReady = false
        interstitialAdListener = null
    }
}
