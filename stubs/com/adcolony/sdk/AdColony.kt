// Stand-in for the AdColony SDK (com.adcolony:sdk 4.6.4, not served here): only the members the adapters use.
package com.adcolony.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

private fun postMain(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

object AdColony {
    private const val SDK_VERSION = "4.6.4"
    private const val SIGNALS = "c3RhbmQtaW4gc2lnbmFscw=="
    private const val ZONE_INTERSTITIAL = 0
    private const val ZONE_BANNER = 1

    private var appContext: Context? = null
    private var rewardListener: AdColonyRewardListener? = null
    private val zones = HashMap<String, AdColonyZone>()

    /**
     * Always returns true and keeps only the context, whereas the SDK's configure can return
     * false.
     */
    @JvmStatic
    fun configure(context: Context, options: AdColonyAppOptions, appId: String, vararg zoneIds: String): Boolean {
        appContext = context.applicationContext ?: context
        return true
    }

    @JvmStatic
    fun collectSignals(listener: AdColonySignalsListener) {
        // Posts a fixed signals string, where the SDK collects signals from the device.
        postMain { listener.onSuccess(SIGNALS) }
    }

    @JvmStatic
    fun getSDKVersion(): String = SDK_VERSION

    @JvmStatic
    fun getZone(zoneId: String): AdColonyZone? = synchronized(zones) { zones[zoneId] }

    @JvmStatic
    fun setRewardListener(listener: AdColonyRewardListener?): Boolean {
        rewardListener = listener
        return true
    }

    @JvmStatic
    fun requestInterstitial(
        zoneId: String,
        listener: AdColonyInterstitialListener,
        options: AdColonyAdOptions?
    ): Boolean {
        val zone = zoneOf(zoneId, ZONE_INTERSTITIAL)
        // Fills any nonempty zone with no network request, unlike the SDK, which requests an ad.
        postMain {
            if (zoneId.isEmpty()) listener.onRequestNotFilled(zone)
            else listener.onRequestFilled(AdColonyInterstitial(zoneId, listener))
        }
        return true
    }

    @JvmStatic
    fun requestAdView(
        zoneId: String,
        listener: AdColonyAdViewListener,
        size: AdColonyAdSize,
        options: AdColonyAdOptions?
    ): Boolean {
        val zone = zoneOf(zoneId, ZONE_BANNER)
        val context = appContext
        postMain {
            if (zoneId.isEmpty() || context == null) listener.onRequestNotFilled(zone)
            else listener.onRequestFilled(AdColonyAdView(context, zoneId))
        }
        return true
    }

    internal fun rewardOnShow(ad: AdColonyInterstitial, adListener: AdColonyInterstitialListener) {
        val listener = rewardListener ?: return
        if ((listener as Any) === adListener && getZone(ad.zoneID)?.isRewarded == true) {
            listener.onReward(AdColonyReward())
        }
    }

    private fun zoneOf(zoneId: String, type: Int): AdColonyZone {
        val zone = AdColonyZone(zoneId, type, true, type == ZONE_INTERSTITIAL)
        synchronized(zones) { zones[zoneId] = zone }
        return zone
    }
}

class AdColonyAppOptions {
    companion object {
        const val GDPR = "GDPR"
        const val CCPA = "CCPA"
        const val COPPA = "COPPA"
    }

    /**
     * These setters ignore their argument and return the options unchanged, whereas the SDK's
     * setters store the value.
     */
    fun setTestModeEnabled(enabled: Boolean): AdColonyAppOptions = this

    fun setKeepScreenOn(keepScreenOn: Boolean): AdColonyAppOptions = this

    fun setMultiWindowEnabled(enabled: Boolean): AdColonyAppOptions = this

    fun setOriginStore(originStore: String): AdColonyAppOptions = this

    fun setUserID(userId: String): AdColonyAppOptions = this

    fun setPrivacyFrameworkRequired(framework: String, required: Boolean): AdColonyAppOptions = this

    fun setPrivacyConsentString(framework: String, consent: String): AdColonyAppOptions = this
}

class AdColonyAdOptions {
    fun setOption(key: String, value: String): AdColonyAdOptions = this
}

class AdColonyAdSize private constructor() {
    companion object {
        @JvmField
        val BANNER = AdColonyAdSize()

        @JvmField
        val LEADERBOARD = AdColonyAdSize()

        @JvmField
        val MEDIUM_RECTANGLE = AdColonyAdSize()
    }
}

class AdColonyZone internal constructor(
    val zoneID: String,
    val zoneType: Int,
    val isValid: Boolean,
    val isRewarded: Boolean
)

class AdColonyReward

interface AdColonyRewardListener {
    fun onReward(reward: AdColonyReward)
}

abstract class AdColonySignalsListener {
    open fun onSuccess(p0: String?) {}

    open fun onFailure() {}
}

class AdColonyInterstitial internal constructor(
    val zoneID: String,
    private val listener: AdColonyInterstitialListener
) {
    private var shown = false
    private var destroyed = false

    fun show(): Boolean {
        if (shown || destroyed) return false
        shown = true
        // Opened, reward and closed fire at once, and no ad is displayed.
        postMain {
            listener.onOpened(this)
            AdColony.rewardOnShow(this, listener)
            listener.onClosed(this)
        }
        return true
    }

    fun destroy(): Boolean {
        destroyed = true
        return true
    }
}

abstract class AdColonyInterstitialListener {
    open fun onRequestFilled(ad: AdColonyInterstitial?) {}

    open fun onRequestNotFilled(zone: AdColonyZone?) {}

    open fun onOpened(interstitial: AdColonyInterstitial?) {}

    open fun onClosed(interstitial: AdColonyInterstitial?) {}

    open fun onExpiring(interstitial: AdColonyInterstitial?) {}

    open fun onLeftApplication(interstitial: AdColonyInterstitial?) {}

    open fun onClicked(interstitial: AdColonyInterstitial?) {}
}

class AdColonyAdView internal constructor(context: Context, val zoneId: String) : FrameLayout(context) {
    fun destroy(): Boolean {
        removeAllViews()
        return true
    }
}

abstract class AdColonyAdViewListener {
    open fun onRequestFilled(view: AdColonyAdView?) {}

    open fun onRequestNotFilled(zone: AdColonyZone?) {}

    open fun onOpened(view: AdColonyAdView?) {}

    open fun onClosed(view: AdColonyAdView?) {}

    open fun onClicked(view: AdColonyAdView?) {}

    open fun onLeftApplication(view: AdColonyAdView?) {}
}
