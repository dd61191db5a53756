/*
 * Keeps the process-wide mediation state: the parsed settings, one adapter per network name and
 * one controller per ad type. initialize rebuilds all three. getController throws until initialize
 * has run. Changes to debug mode and muted sounds are forwarded only to adapters whose state is 0.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import android.util.Log
import com.cleversolutions.adapters.adcolony.AdColonyAdapter
import com.cleversolutions.adapters.applovin.AppLovinAdapter
import com.cleversolutions.adapters.audiencenet.FacebookAdapter
import com.cleversolutions.adapters.fairbid.FairBidAdapter
import com.cleversolutions.adapters.inmobi.InMobiAdapter
import com.cleversolutions.adapters.kidoz.KidozAdapter
import com.cleversolutions.adapters.mopub.MoPubAdapter
import com.cleversolutions.adapters.mytarget.MyTargetAdapter
import com.cleversolutions.adapters.unity.UnityAdapter
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.AnalyticsConfig
import com.cleversolutions.internal.ContextService
import com.cleversolutions.internal.ServiceLocator
import com.cleversolutions.internal.t.DeviceNetInfo
import org.json.JSONObject
import java.util.EnumMap

/**
 * Holds the app's settings, the network adapters and a controller per ad type.
 */
internal object MediationManager {
    fun interface DebugLogger {
        fun log(message: String)
    }

    /**
     * Empty settings until initialize replaces them; only this object can assign it.
     */
    var data = AdsSettingsData(JSONObject())
        private set
    /**
     * Keyed by network name; insertion follows the provider list, which fixes the order of the
     * forwarding loops.
     */
    private val adapters = LinkedHashMap<String, MediationAdapter>()
    /**
     * Banner, interstitial and rewarded each get an entry, and all three are replaced on every
     * initialize.
     */
    private val controllers = EnumMap<AdType, MediationController>(AdType::class.java)

    var isAnalyticsDisabled: Boolean? = null
    var debugLogger: DebugLogger? = null
    /**
     * Read from CAS.settings on each access, never cached.
     */
    val isDebugEnabled: Boolean
        get() = CAS.settings.debugMode

    fun getSettings() = data

    fun findAdapter(net: String): MediationAdapter? = adapters[net]

    fun getController(type: AdType): MediationController =
        controllers[type] ?: throw IllegalStateException("CAS is not initialized")

    fun initialize(activity: Activity, settings: JSONObject, bannerSize: AdSize) {
        ServiceLocator.contextService = ContextService(activity)
        AnalyticsConfig.instance = AnalyticsConfig(activity.applicationContext)
        data = AdsSettingsData(settings)
        // Clearing first drops adapters from an earlier initialize; within one run, a network
        // listed twice reuses its first adapter.
        adapters.clear()
        for ((index, info) in data.providers.withIndex()) {
            val adapter = adapters[info.net] ?: createAdapter(info.net)?.also { adapters[info.net] = it }
            // A network without a known adapter is logged and left out of the map, so findAdapter
            // returns null for it.
            if (adapter == null) {
                Log.w("CAS", "[${info.net}] Network adapter not found")
                continue
            }
            // Slots 0, 1 and 2 take the banner, interstitial and rewarded eCPM at this provider's
            // index, or 0f when a list is shorter. A repeated network ends with the values of its
            // last entry.
            adapter.adTypeECPM[0] = data.bEcpm.getOrElse(index) { 0f }
            adapter.adTypeECPM[1] = data.iEcpm.getOrElse(index) { 0f }
            adapter.adTypeECPM[2] = data.rEcpm.getOrElse(index) { 0f }
            adapter.prepareSettings(info)
        }
        DeviceNetInfo.applyRemoteData(activity, data)
        // Controllers come last because their constructors call getSettings and findAdapter, so
        // data and adapters must already be in place.
        controllers[AdType.BANNER] = BannerController(activity, bannerSize)
        controllers[AdType.INTERSTITIAL] = MediationController(AdType.INTERSTITIAL, activity, null)
        controllers[AdType.REWARDED] = MediationController(AdType.REWARDED, activity, null)
    }

    /**
     * Matches the net string exactly, and any other name yields null; only the AppLovin adapter
     * receives the name.
     */
    private fun createAdapter(net: String): MediationAdapter? = when (net) {
        "AppLovin" -> AppLovinAdapter(net)
        "Facebook" -> FacebookAdapter()
        "Unity" -> UnityAdapter()
        "Kidoz" -> KidozAdapter()
        "InMobi" -> InMobiAdapter()
        "FairBid" -> FairBidAdapter()
        "MoPub" -> MoPubAdapter()
        "AdColony" -> AdColonyAdapter()
        "MyTarget" -> MyTargetAdapter()
        else -> null
    }

    fun onDebugModeChanged(debug: Boolean) {
        for (adapter in adapters.values) if (adapter.state == 0) adapter.onDebugModeChanged(debug)
    }

    fun onMuteAdSoundsChanged(muted: Boolean) {
        for (adapter in adapters.values) if (adapter.state == 0) adapter.onMuteAdSoundsChanged(muted)
    }
}
