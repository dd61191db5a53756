/*
 * Configures the AdColony SDK for a mediation layer and creates the agents for banner,
 * interstitial, rewarded and bidding requests. prepareSettings has to run first: it fills the app
 * id, SSP id, publisher id and the zone set, either from fixed demo values or from the settings
 * JSON. initMain then builds app options from manifest metadata and consent settings, and
 * configures the SDK with every collected zone. It then collects bidding signals before reporting
 * delayed initialization. getVerifyError rejects a missing app id or an empty zone set, and
 * initBidding reads sspId and appID, so both depend on prepareSettings.
 */
package com.cleversolutions.adapters.adcolony

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonySignalsListener
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import org.json.JSONObject

class AdColonyAdapter : MediationAdapter("AdColony"), AdColonyRewardListener {

    /**
     * Zones collected by prepareSettings and passed all at once to AdColony.configure; being a
     * set, an id given under two keys is registered once.
     */
    private val zoneIds = HashSet<String>()

    var sspId = ""
        private set
    var publisherId = "YOUR_PUBLISHER_ID"
        private set
    /**
     * Bidding signals from collectSignals with tabs and line breaks removed; stays at its previous
     * value if the SDK returns null.
     */
    var signals = ""

    override fun getRequiredVersion(): String = ""
    override fun getVersionAndVerify(): String = "4.6.4"

    override fun getVerifyError(): String = when {
            appID.isEmpty() -> "App Id is empty"
            zoneIds.isEmpty() -> "Have no zones"
            else -> ""
        }

    override fun onReward(ad: AdColonyReward) {}

    /**
     * Missing or blank keys are skipped, so only non-empty ids reach the zone set.
     */
    private fun addZoneId(settings: JSONObject, key: String) {
        val id = settings.optString(key, "")
        if (id.isNotEmpty()) zoneIds.add(id)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return AdColonyBannerAgent(info.getString("banner_Id", "vz785bc8d42d9c43fdaf", null), null)
    }

    /**
     * Returns null, meaning no bidding unit, in demo mode, for any type other than 1, 2 or 4, when
     * the zone id is empty, or when sspId or appID is unset; for example type 2 with "inter_rtb"
     * present and both ids set yields an AdColonyBiddingUnit.
     */
    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        if (info.isDemo) return null
        val adUnitId: String = when (type) {
            1 -> info.getString("banner_rtb", "vz785bc8d42d9c43fdaf", "")
            2 -> info.getString("inter_rtb", "vz06e8c32a037749699e7050", "")
            4 -> info.getString("reward_rtb", "vz1fd5a8b2bf6841a0a4b826", "")
            else -> return null
        }
        // An empty zone id means bidding is not set up for this format, so nothing is logged.
        if (adUnitId.isEmpty()) return null
        if (sspId.isEmpty()) {
            warning("Bidding: SSP ID is not configured properly")
            return null
        }
        if (appID.isEmpty()) {
            warning("Bidding: AppId is not configured properly")
            return null
        }
        return AdColonyBiddingUnit(type, info, adUnitId, this, size)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return AdColonyFullscreenAgent(info.getString("inter_Id", "vz06e8c32a037749699e7050", null), false, null)
    }

    override fun initMain() {
        val context = contextService.application
        val appOptions = AdColonyAppOptions()
        appOptions.setTestModeEnabled(isDemoAdMode)
        appOptions.setKeepScreenOn(true)
        // Multi-window is enabled only when "AC_MW" equals "1"; absent metadata leaves the SDK
        // default untouched.
        getMetaData("AC_MW")?.run { appOptions.setMultiWindowEnabled(this == "1") }
        getMetaData("AC_store")?.run { appOptions.setOriginStore(this) }
        if (userID.isNotEmpty()) {
            appOptions.setUserID(userID)
        }

        // GDPR
        getMetaData("AC_gdpr")?.run {
            // Explicit "AC_gdpr" metadata is passed verbatim as the consent string and takes
            // precedence over settings.userConsent.
            appOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, true)
            appOptions.setPrivacyConsentString(AdColonyAppOptions.GDPR, this)
        } ?: run {
            // A userConsent of 0 sets nothing; 1 maps to consent "1" and any other non-zero value
            // to "0".
            val status = settings.userConsent
            if (status != 0) {
                appOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, true)
                appOptions.setPrivacyConsentString(AdColonyAppOptions.GDPR, when (status) {
                    1 -> "1"
                    else -> "0"
                })
            }
        }

        // CCPA
        getMetaData("AC_ccpa")?.run {
            appOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.CCPA, true)
            // Metadata "1" becomes consent string "0" and any other value becomes "1".
            appOptions.setPrivacyConsentString(AdColonyAppOptions.CCPA, when (this) {
                "1" -> "0"
                else -> "1"
            })
        } ?: run {
            // A ccpaStatus of 0 leaves CCPA unset; 2 maps to "1", any other non-zero status to
            // "0".
            val status = settings.ccpaStatus
            if (status != 0) {
                appOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.CCPA, true)
                appOptions.setPrivacyConsentString(AdColonyAppOptions.CCPA, when (status) {
                    2 -> "1"
                    else -> "0"
                })
            }
        }

        // COPPA
        if (settings.taggedAudience != 0) {
            // taggedAudience 0 leaves COPPA untouched; 1 marks it required and any other value
            // marks it not required.
            appOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.COPPA, settings.taggedAudience == 1)
        }

        // A failed configure ends initialization here, so signals are never collected.
        if (!AdColony.configure(context, appOptions, appID, *zoneIds.toTypedArray())) {
            onInitialized(false, "Internal Error on Configuration")
            return
        }
        // Initialization completes only from this callback, after signals are stored, so bidding
        // units created later can read them.
        AdColony.collectSignals(object : AdColonySignalsListener() {
            override fun onSuccess(p0: String?) {
                p0?.run { signals = this.replace("[\\t\\n\\r]+".toRegex(), "") }
                onInitializeDelayed()
            }

            override fun onFailure() {
                onInitialized(false, "Internal Error on Configuration")
            }
        })
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return AdColonyFullscreenAgent(info.getString("reward_Id", "vz1fd5a8b2bf6841a0a4b826", null), true, null)
    }

    public override fun prepareSettings(info: MediationInfo) {
        // Demo mode uses fixed ids and returns before the settings are read at all.
        if (info.isDemo) {
            setAppID("app185a7e71e1714831a49ec7")
            zoneIds.add("vz785bc8d42d9c43fdaf")
            zoneIds.add("vz06e8c32a037749699e7050")
            zoneIds.add("vz1fd5a8b2bf6841a0a4b826")
            return
        }
        val init = info.readSettings()
        // Each optString falls back to the current value, so a missing key keeps the earlier
        // setting, such as the initial publisherId.
        val appId = init.optString("appId", appID)
        setAppID(appId)
        sspId = init.optString("sspId", sspId)
        publisherId = init.optString("publisherId", publisherId)
        // Both direct and bidding zone ids are registered, so configure receives every zone any
        // agent may request.
        addZoneId(init, "banner_Id")
        addZoneId(init, "inter_Id")
        addZoneId(init, "reward_Id")
        addZoneId(init, "banner_rtb")
        addZoneId(init, "inter_rtb")
        addZoneId(init, "reward_rtb")
    }

}
