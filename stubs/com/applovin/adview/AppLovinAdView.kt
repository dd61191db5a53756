// Stand-in for the AppLovin SDK ad views (com.applovin:applovin-sdk 10.3.3, not served here): only the members the adapters use.
package com.applovin.adview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdService
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk

private fun onMainLooper(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

class AppLovinAdView(sdk: AppLovinSdk, adSize: AppLovinAdSize, context: Context) : FrameLayout(context) {
    fun setAdClickListener(listener: AppLovinAdClickListener?) {}

    /**
     * Does nothing here, whereas the SDK's view renders the ad.
     */
    fun renderAd(ad: AppLovinAd?) {}

    fun pause() {}

    fun resume() {}

    fun destroy() {}
}

class AppLovinIncentivizedInterstitial private constructor(private val zoneId: String?) {
    var isAdReadyToDisplay: Boolean = false
        private set
    private var loadedAd: AppLovinAd? = null

    /**
     * Fills at once for any zone except an empty one, with no network request as the SDK makes.
     */
    fun preload(listener: AppLovinAdLoadListener?) {
        onMainLooper {
            if (zoneId != null && zoneId.isEmpty()) {
                listener?.failedToReceiveAd(AppLovinAdService.NO_FILL)
            } else {
                val ad = object : AppLovinAd {}
                loadedAd = ad
                isAdReadyToDisplay = true
                listener?.adReceived(ad)
            }
        }
    }

    fun show(
        context: Context,
        rewardListener: AppLovinAdRewardListener?,
        videoListener: AppLovinAdVideoPlaybackListener?,
        displayListener: AppLovinAdDisplayListener?,
        clickListener: AppLovinAdClickListener?
    ) {
        val ad = loadedAd ?: return
        loadedAd = null
        isAdReadyToDisplay = false
        onMainLooper {
            displayListener?.adDisplayed(ad)
            videoListener?.videoPlaybackBegan(ad)
            videoListener?.videoPlaybackEnded(ad, 100.0, true)
            displayListener?.adHidden(ad)
        }
    }

    companion object {
        @JvmStatic
        fun create(sdk: AppLovinSdk): AppLovinIncentivizedInterstitial = AppLovinIncentivizedInterstitial(null)

        @JvmStatic
        fun create(zoneId: String, sdk: AppLovinSdk): AppLovinIncentivizedInterstitial =
            AppLovinIncentivizedInterstitial(zoneId)
    }
}

object AppLovinInterstitialAd {
    @JvmStatic
    fun create(sdk: AppLovinSdk, context: Context): AppLovinInterstitialAdDialog = AppLovinInterstitialAdDialog()
}

class AppLovinInterstitialAdDialog internal constructor() {
    private var displayListener: AppLovinAdDisplayListener? = null

    fun setAdClickListener(listener: AppLovinAdClickListener?) {}

    fun setAdDisplayListener(listener: AppLovinAdDisplayListener?) {
        displayListener = listener
    }

    fun showAndRender(ad: AppLovinAd?) {
        if (ad == null) return
        // Fires displayed then hidden with nothing shown, and with no click or video callbacks.
        onMainLooper {
            displayListener?.adDisplayed(ad)
            displayListener?.adHidden(ad)
        }
    }
}
