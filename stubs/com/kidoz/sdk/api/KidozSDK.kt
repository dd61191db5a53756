// Stand-in for the Kidoz SDK (com.kidoz.sdk.api, Kidoz 8.9.2, not served here): only the members the adapters use.
package com.kidoz.sdk.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.kidoz.sdk.api.general.EventMessage
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView
import org.greenrobot.eventbus.EventBus

private fun onMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

object KidozSDK {
    private var initDone = false

    @JvmStatic
    fun getSDKVersion(): String = "8.9.2"

    @JvmStatic
    fun setLoggingEnabled(enabled: Boolean) {}

    @JvmStatic
    fun isInitialised(): Boolean = initDone

    @JvmStatic
    fun initialize(context: Context, appId: String, appToken: String) {
        onMain {
            initDone = true
            EventBus.getDefault().post(EventMessage(EventMessage.MessageType.INIT_SDK))
        }
    }

    @JvmStatic
    fun getKidozBanner(activity: Activity?): KidozBannerView =
        KidozBannerView(requireNotNull(activity) { "Kidoz banner needs an Activity" })

    @JvmStatic
    fun registerPackageChangeReceiver(activity: Activity?) {}

    @JvmStatic
    fun unregisterPackageChangeReceiver(activity: Activity?) {}
}

class KidozInterstitial(private val activity: Activity?, private val type: AD_TYPE) {
    enum class AD_TYPE { INTERSTITIAL, REWARDED_VIDEO }

    private var eventListener: BaseInterstitial.IOnInterstitialEventListener? = null
    private var rewardedListener: BaseInterstitial.IOnInterstitialRewardedEventListener? = null

    var isLoaded: Boolean = false
        private set

    fun setOnInterstitialEventListener(listener: BaseInterstitial.IOnInterstitialEventListener?) {
        eventListener = listener
    }

    fun setOnInterstitialRewardedEventListener(listener: BaseInterstitial.IOnInterstitialRewardedEventListener?) {
        rewardedListener = listener
    }

    fun loadAd() {
        onMain {
            if (activity == null) {
                eventListener?.onLoadFailed()
            } else {
                isLoaded = true
                eventListener?.onReady()
            }
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        // All events fire at once in this stub, while Kidoz calls onClosed only when the user
        // closes the ad.
        onMain {
            eventListener?.onOpened()
            if (type == AD_TYPE.REWARDED_VIDEO) {
                rewardedListener?.onRewardedStarted()
                rewardedListener?.onRewardReceived()
            }
            eventListener?.onClosed()
        }
    }
}
