// Stand-in for the InMobi SDK's ads (com.inmobi.monetization:inmobi-ads 9.2.1, not served here): only the members the adapters use.
// A placement id of 0 is empty and answers NO_FILL; the bid of every loaded ad is AdMetaInfo.bidPrice.
package com.inmobi.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener
import org.json.JSONObject

private fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

private fun noFill() = InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "No fill")

class InMobiAdRequestStatus(val statusCode: StatusCode, val message: String) {
    enum class StatusCode { EARLY_REFRESH_REQUEST, REQUEST_TIMED_OUT, REPETITIVE_LOAD, GDPR_COMPLIANCE_ENFORCED, NO_FILL }
}

class AdMetaInfo(val bid: Double, val bidInfo: JSONObject) {
    companion object {
        @JvmStatic
        var bidPrice: Double = 1.0

        internal fun next() = AdMetaInfo(bidPrice, JSONObject().put("adSourceName", "InMobi"))
    }
}

interface PreloadManager {
    fun preload()
    fun load()
}

class InMobiBanner(context: Context, private val placementId: Long) : FrameLayout(context) {
    enum class AnimationType { ANIMATION_OFF }

    private var eventListener: BannerAdEventListener? = null
    private var fetched: AdMetaInfo? = null

    val preloadManager: PreloadManager = object : PreloadManager {
        override fun preload() {
            onMain {
                if (placementId == 0L) {
                    eventListener?.onAdFetchFailed(this@InMobiBanner, noFill())
                } else {
                    val info = AdMetaInfo.next()
                    fetched = info
                    eventListener?.onAdFetchSuccessful(this@InMobiBanner, info)
                }
            }
        }

        override fun load() {
            onMain {
                val info = fetched
                if (info == null) {
                    loadNow()
                } else {
                    fetched = null
                    eventListener?.onAdLoadSucceeded(this@InMobiBanner, info)
                }
            }
        }
    }

    /**
     * Auto refresh is ignored because this stub never refreshes a banner, while InMobi banners
     * refresh by themselves unless it is turned off.
     */
    fun setEnableAutoRefresh(enabled: Boolean) {}

    fun setAnimationType(type: AnimationType) {}

    fun setListener(listener: BannerAdEventListener) {
        eventListener = listener
    }

    fun setExtras(extras: Map<String, String>) {}

    fun load(context: Context) {
        onMain { loadNow() }
    }

    private fun loadNow() {
        if (placementId == 0L) {
            eventListener?.onAdLoadFailed(this, noFill())
        } else {
            eventListener?.onAdLoadSucceeded(this, AdMetaInfo.next())
        }
    }

    fun destroy() {
        eventListener = null
        fetched = null
        removeAllViews()
    }
}

class InMobiInterstitial(
    context: Context,
    private val placementId: Long,
    private val listener: InterstitialAdEventListener
) {
    private var fetched: AdMetaInfo? = null
    private var loaded: AdMetaInfo? = null

    val isReady: Boolean
        get() = loaded != null

    val preloadManager: PreloadManager = object : PreloadManager {
        override fun preload() {
            onMain {
                if (placementId == 0L) {
                    listener.onAdFetchFailed(this@InMobiInterstitial, noFill())
                } else {
                    val info = AdMetaInfo.next()
                    fetched = info
                    listener.onAdFetchSuccessful(this@InMobiInterstitial, info)
                }
            }
        }

        override fun load() {
            onMain {
                val info = fetched
                if (info == null) {
                    loadNow()
                } else {
                    fetched = null
                    loaded = info
                    listener.onAdLoadSucceeded(this@InMobiInterstitial, info)
                }
            }
        }
    }

    fun setExtras(extras: Map<String, String>) {}

    fun load() {
        onMain { loadNow() }
    }

    private fun loadNow() {
        if (placementId == 0L) {
            listener.onAdLoadFailed(this, noFill())
        } else {
            val info = AdMetaInfo.next()
            loaded = info
            listener.onAdLoadSucceeded(this, info)
        }
    }

    fun show() {
        val info = loaded
        loaded = null
        onMain {
            if (info == null) {
                listener.onAdDisplayFailed(this)
            } else {
                listener.onAdDisplayed(this, info)
                // onRewardsUnlocked fires here for every shown interstitial with an empty map,
                // while InMobi raises it only for rewarded placements.
                listener.onRewardsUnlocked(this, emptyMap())
                listener.onAdDismissed(this)
            }
        }
    }
}
