// Stand-in for AppLovin MAX ad objects (com.applovin:applovin-sdk 10.3.3, not served here): only the members the adapters use.
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.StandInMaxAd
import com.applovin.mediation.StandInMaxError
import com.applovin.mediation.StandInMaxReward
import com.applovin.sdk.AppLovinSdk

private fun onMainLooper(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

// A full-screen MAX ad: a non-empty ad unit loads, show raises the ad's events
abstract class MaxFullscreenAd<L : MaxAdListener>(private val adUnitId: String) {
    private var adListener: L? = null
    private var loadedAd: MaxAd? = null

    val isReady: Boolean
        get() = loadedAd != null

    fun setListener(listener: L?) {
        adListener = listener
    }

    fun loadAd() {
        onMainLooper {
            if (adUnitId.isEmpty()) {
                adListener?.onAdLoadFailed(adUnitId, StandInMaxError.noFill())
            } else {
                val ad = StandInMaxAd()
                loadedAd = ad
                adListener?.onAdLoaded(ad)
            }
        }
    }

    fun showAd() {
        val ad = loadedAd
        loadedAd = null
        onMainLooper {
            val target = adListener ?: return@onMainLooper
            if (ad == null) target.onAdDisplayFailed(null, StandInMaxError.notReady())
            else showEvents(target, ad)
        }
    }

    protected abstract fun showEvents(listener: L, ad: MaxAd)

    fun destroy() {
        adListener = null
        loadedAd = null
    }
}

class MaxInterstitialAd(adUnitId: String, sdk: AppLovinSdk, activity: Activity) :
    MaxFullscreenAd<MaxAdListener>(adUnitId) {
    /**
     * This stub raises onAdHidden right after onAdDisplayed, while AppLovin MAX raises it only
     * once the user closes the ad.
     */
    override fun showEvents(listener: MaxAdListener, ad: MaxAd) {
        listener.onAdDisplayed(ad)
        listener.onAdHidden(ad)
    }
}

class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAd<MaxRewardedAdListener>(adUnitId) {
    override fun showEvents(listener: MaxRewardedAdListener, ad: MaxAd) {
        listener.onAdDisplayed(ad)
        listener.onRewardedVideoStarted(ad)
        listener.onRewardedVideoCompleted(ad)
        listener.onUserRewarded(ad, StandInMaxReward)
        listener.onAdHidden(ad)
    }

    companion object {
        /**
         * Each call builds a new object in this stub, while AppLovin MAX hands out one shared
         * MaxRewardedAd per ad unit id.
         */
        @JvmStatic
        fun getInstance(adUnitId: String, sdk: AppLovinSdk, activity: Activity): MaxRewardedAd = MaxRewardedAd(adUnitId)

        @JvmStatic
        fun updateActivity(activity: Activity) {
        }
    }
}

class MaxAdView(
    private val adUnitId: String,
    adFormat: MaxAdFormat,
    sdk: AppLovinSdk,
    activity: Activity
) : FrameLayout(activity) {
    private var listener: MaxAdViewAdListener? = null

    fun setListener(listener: MaxAdViewAdListener?) {
        this.listener = listener
    }

    fun loadAd() {
        onMainLooper {
            if (adUnitId.isEmpty()) listener?.onAdLoadFailed(adUnitId, StandInMaxError.noFill())
            else listener?.onAdLoaded(StandInMaxAd())
        }
    }

    fun stopAutoRefresh() {}

    fun destroy() {
        listener = null
    }
}
