// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk 10.3.3, not served here): only the members the adapters use.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

private fun onMainLooper(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

class AppLovinSdk private constructor(val settings: AppLovinSdkSettings) {
    interface SdkInitializationListener {
        fun onSdkInitialized(configuration: AppLovinSdkConfiguration?)
    }

    var mediationProvider: String? = null
    var userIdentifier: String? = null
    val adService: AppLovinAdService = AppLovinAdService()

    fun initializeSdk(listener: SdkInitializationListener?) {
        onMainLooper { listener?.onSdkInitialized(AppLovinSdkConfiguration()) }
    }

    companion object {
        const val VERSION: String = "10.3.3"

        /**
         * Each call builds a new AppLovinSdk in this stub, while the AppLovin SDK returns one
         * shared instance.
         */
        @JvmStatic
        fun getInstance(sdkKey: String, settings: AppLovinSdkSettings, context: Context): AppLovinSdk =
            AppLovinSdk(settings)
    }
}

class AppLovinSdkConfiguration internal constructor()

class AppLovinSdkSettings(context: Context) {
    var isMuted: Boolean = false

    fun setVerboseLogging(enabled: Boolean) {}

    fun setTestDeviceAdvertisingIds(ids: List<String>) {}
}

object AppLovinPrivacySettings {
    /**
     * These setters store nothing in this stub, while the AppLovin SDK keeps the privacy flags it
     * is given.
     */
    @JvmStatic
    fun setHasUserConsent(consent: Boolean, context: Context) {}

    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean, context: Context) {}

    @JvmStatic
    fun setIsAgeRestrictedUser(restricted: Boolean, context: Context) {}
}

interface AppLovinAd

interface AppLovinAdLoadListener {
    fun adReceived(ad: AppLovinAd?)
    fun failedToReceiveAd(errorCode: Int)
}

interface AppLovinAdClickListener {
    fun adClicked(ad: AppLovinAd?)
}

interface AppLovinAdDisplayListener {
    fun adDisplayed(ad: AppLovinAd?)
    fun adHidden(ad: AppLovinAd?)
}

interface AppLovinAdVideoPlaybackListener {
    fun videoPlaybackBegan(ad: AppLovinAd?)
    fun videoPlaybackEnded(ad: AppLovinAd?, percentViewed: Double, fullyWatched: Boolean)
}

interface AppLovinAdRewardListener

class AppLovinAdSize private constructor() {
    companion object {
        @JvmField val BANNER = AppLovinAdSize()
        @JvmField val LEADER = AppLovinAdSize()
        @JvmField val INTERSTITIAL = AppLovinAdSize()
    }
}

class AppLovinAdService internal constructor() {
    fun loadNextAd(adSize: AppLovinAdSize, listener: AppLovinAdLoadListener?) {
        onMainLooper { listener?.adReceived(object : AppLovinAd {}) }
    }

    fun loadNextAdForZoneId(zoneId: String, listener: AppLovinAdLoadListener?) {
        onMainLooper {
            if (zoneId.isEmpty()) listener?.failedToReceiveAd(NO_FILL)
            else listener?.adReceived(object : AppLovinAd {})
        }
    }

    internal companion object {
        const val NO_FILL = 204
    }
}
