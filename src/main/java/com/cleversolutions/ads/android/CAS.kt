package com.cleversolutions.ads.android

import android.app.Activity
import android.view.View
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.TargetingOptions
import com.cleversolutions.internal.mediation.BannerController
import com.cleversolutions.internal.mediation.MediationManager
import org.json.JSONObject

/**
 * The app's entry to the SDK: initialise it with the app's settings, then load, check and show each ad type.
 */
object CAS {
    @JvmField
    val settings = AdsSettings()

    @JvmField
    val targetingOptions = TargetingOptions()

    @JvmStatic
    fun getTargetingOptions() = targetingOptions

    @JvmStatic
    fun getSDKVersion() = "1.0.0"

    /**
     * Receives the waterfall's and the bidding's log lines, also with debug mode off; null stops them.
     */
    @JvmStatic
    fun setDebugLogger(logger: ((String) -> Unit)?) {
        MediationManager.debugLogger = logger?.let { MediationManager.DebugLogger(it) }
    }

    /**
     * @param settingsJson the app's mediation settings (see README).
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(activity: Activity, settingsJson: String, bannerSize: AdSize = AdSize.BANNER) {
        MediationManager.initialize(activity, JSONObject(settingsJson), bannerSize)
    }

    @JvmStatic
    fun loadAd(type: AdType) {
        MediationManager.getController(type).load()
    }

    @JvmStatic
    fun isAdReady(type: AdType): Boolean = MediationManager.getController(type).isAdReady()

    /**
     * Shows the ready ad of the type and sends its events to the callback.
     * @return for a banner, the View that holds it; the app adds it to its layout.
     */
    @JvmStatic
    fun showAd(type: AdType, callback: AdCallback): View? {
        val controller = MediationManager.getController(type)
        controller.show(callback)
        return (controller as? BannerController)?.container
    }
}
