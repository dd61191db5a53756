/*
 * Connects the InMobi SDK to the mediation framework. prepareSettings reads the account ID, and
 * initMain applies the debug and mute settings and then hands the adapter, as a function, to
 * CASHandler.main. When invoked, the adapter pushes targeting data and starts InMobi
 * initialization with a GDPR consent object. The SDK reports back through
 * onInitializationComplete, which forwards the result to onInitialized. The adapter also creates
 * interstitial, rewarded and banner agents and bidding units from placement IDs for each ad type.
 */
package com.cleversolutions.adapters.inmobi

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ServiceLocator
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import org.json.JSONObject

internal class InMobiAdapter : MediationAdapter("InMobi"), SdkInitializationListener, () -> Unit {

    override fun invoke() {
        try {
            val targetingOptions = CAS.getTargetingOptions()
            // A nonzero age always wins; only when age is 0 does taggedAudience 1 set the under-18
            // age group and education level instead.
            if (targetingOptions.age != 0) {
                InMobiSdk.setAge(targetingOptions.age)
            } else if (settings.taggedAudience == 1) {
                InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BELOW_18)
                InMobiSdk.setEducation(InMobiSdk.Education.HIGH_SCHOOL_OR_LESS)
            }
            // Gender: 1 - male, 2 - female
            if (targetingOptions.gender == 1) {
                InMobiSdk.setGender(InMobiSdk.Gender.MALE)
            } else if (targetingOptions.gender == 2) {
                InMobiSdk.setGender(InMobiSdk.Gender.FEMALE)
            }
            targetingOptions.location?.let {
                InMobiSdk.setLocation(it)
            }
        } catch (e: Throwable) {
            // Targeting failures are only logged, so initialization below still runs.
            warning(e.toString())
        }
        try {
            InMobiSdk.init(ServiceLocator.contextService.context, appID, buildGdprConsent(), this)
        } catch (e: Throwable) {
            // A throw from init is reported as a failed initialization carrying the exception
            // text, rather than propagating.
            onInitialized(false, e.toString())
        }
    }

    /**
     * Returns null only when there is no IM_gdpr metadata and userConsent is 0. The metadata
     * overrides the settings, and any value other than "1" means false. For example, with no
     * metadata and userConsent 2, the result has gdpr_consent_available false and gdpr "1".
     */
    private fun buildGdprConsent(): JSONObject? {
        val metaData = getMetaData("IM_gdpr")
        val applies: Boolean
        if (metaData == null) {
            // 0 - consent status is not defined, nothing to pass to the SDK
            when (settings.userConsent) {
                0 -> return null
                1 -> applies = true
                else -> applies = false
            }
        } else {
            applies = metaData == "1"
        }

        val data = JSONObject()
        data.put("gdpr_consent_available", applies)
        data.put("gdpr", "1")
        // The consent string is attached only when IM_iab metadata exists.
        getMetaData("IM_iab")?.let {
            data.put("gdpr_consent", it)
        }
        return data
    }

    override fun onDebugModeChanged(debugMode: Boolean) {
        InMobiSdk.setLogLevel(
            if (debugMode) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.NONE
        )
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        InMobiSdk.setApplicationMuted(muted)
    }

    override fun getRequiredVersion(): String = "9.2.1"

    override fun getVersionAndVerify(): String = InMobiSdk.getVersion()

    override fun getVerifyError(): String = if (appID.isEmpty())  "Empty account ID" else ""

    override fun prepareSettings(info: MediationInfo) {
        // An appID that is already set is kept, so the "AccountID" lookup happens only while it is
        // empty.
        if (appID.isEmpty()) {
            appID = info.getString("AccountID", "YOUR_INMOBI_ACCOUNT_ID", "")
        }
    }

    override fun initMain() {
        // Touch the application context early; the value itself is not used here
        ServiceLocator.contextService.context
        onDebugModeChanged(settings.debugMode)
        onMuteAdSoundsChanged(settings.mutedAdSounds)
        CASHandler.main(this)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent
            = InMobiInterstitialAgent(info.getLong("inter_PlacementID", 1474764471193L, null), null)

    override fun initRewarded(info: MediationInfo): MediationAgent
            = InMobiInterstitialAgent(info.getLong("reward_PlacementID", 1604172258933L, null), null)

    override fun initBanner(info: MediationInfo): MediationBannerAgent
            = InMobiBannerAgent(info.getLong("banner_PlacementID", 1476700515284L, null), null)

    /**
     * Unknown ad types fall through to 0, and a zero ID returns null, so no bidding unit is
     * created.
     */
    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        // Ad types: 1 - banner, 2 - interstitial, 4 - rewarded
        val id = when (type) {
            1 -> info.getLong("banner_rtb", 1476700515284L, 0L)
            2 -> info.getLong("inter_rtb", 1474764471193L, 0L)
            4 -> info.getLong("reward_rtb", 1604172258933L, 0L)
            else -> 0L
        }
        if (id == 0L) return null

        return InMobiBiddingUnit(type, info, id)
    }

    override fun onInitializationComplete(error: Error?) {
        // A null error means success; otherwise the message is passed, or an empty string if there
        // is none.
        onInitialized(error == null, error?.localizedMessage ?: "")
    }
}
