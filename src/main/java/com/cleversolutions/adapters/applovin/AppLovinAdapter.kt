/*
 * Connects the AppLovin SDK to the mediation framework: prepareSettings may take the SDK key from
 * remote settings, and initMain applies privacy flags, sound and debug settings, creates the
 * shared AppLovinSdk and starts its initialization, with onSdkInitialized reporting success. The
 * sdk field set in initMain is handed to each banner, interstitial and rewarded agent and read by
 * bidding units, so the factories and the mute/debug callbacks rely on initMain having run.
 * initBidding sets biddingEnabled, which initMain reads to pick the context and the mediation
 * provider, so it only has effect when bidding units are created before init.
 */
package com.cleversolutions.adapters.applovin

import android.content.Context

import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo

class AppLovinAdapter(net: String) :
    MediationAdapter(net),
    AppLovinSdk.SdkInitializationListener,
    AppLovinCommunicatorSubscriber {

    /**
     * Minimum AppLovin SDK version the adapter declares; the installed one is reported by
     * getVersionAndVerify.
     */
    override fun getRequiredVersion() = "10.3.3"

    /**
     * Assigned only in initMain; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var sdk: AppLovinSdk
    /**
     * Set by initBidding once any bidding unit gets a non-empty unit id; initMain then uses the
     * activity context and the max provider.
     */
    private var biddingEnabled = false

    override fun getCommunicatorId(): String {
        return "cleveradssolutions"
    }

    override fun getVersionAndVerify(): String {
        return AppLovinSdk.VERSION
    }

    //region Init Network

    override fun prepareSettings(info: MediationInfo) {
        // Only fills appID when none was set and this is not a demo run; readSettings() is
        // asserted non-null, so a missing settings object throws here.
        if (appID.isEmpty() && !info.isDemo) {
            appID = info.readSettings()!!.optString("SDK_KEY")
        }
    }

    override fun initMain() {
        // Falls back to a built-in key when neither the host nor prepareSettings supplied one, as
        // in demo mode.
        if (appID.isEmpty()) {
            appID = "TxhDiMQVbncc9h4M1QzqCMODZz7gMzTwuF8bbT6CKipTPuqQJoFV8dihbrNzpxthA0ImTOyt6mLWeAxyyBS5q9"
        }
        // Bidding through MAX needs an activity context
        val context: Context = if (biddingEnabled) contextService.activity else contextService.context

        // Metadata overrides win over global settings: AL_gdpr "1" gives consent and any other
        // value denies it; without metadata, userConsent 1 gives consent, another nonzero value
        // denies it and 0 leaves the SDK default.
        var data = getMetaData("AL_gdpr")
        if (data != null) {
            AppLovinPrivacySettings.setHasUserConsent(data == "1", context)
        } else {
            val status = this.settings.userConsent
            if (status != 0)
                AppLovinPrivacySettings.setHasUserConsent(status == 1, context)
        }
        // For CCPA the test is inverted: metadata "0" allows selling and anything else sets
        // do-not-sell; ccpaStatus 2 allows selling, other nonzero values forbid it and 0 leaves it
        // unset.
        data = getMetaData("AL_ccpa")
        if (data != null) {
            AppLovinPrivacySettings.setDoNotSell(data != "0", context)
        } else {
            val ccpa = this.settings.ccpaStatus
            if (ccpa != 0)
                AppLovinPrivacySettings.setDoNotSell(ccpa != 2, context)
        }
        // taggedAudience 1 marks the user as age restricted, other nonzero values mark them as not
        // restricted, and 0 leaves it unset.
        if (this.settings.taggedAudience != 0)
            AppLovinPrivacySettings.setIsAgeRestrictedUser(this.settings.taggedAudience == 1, context)

        // Same CCPA rules, applied to the Facebook SDK with its own FB_ccpa metadata override.
        data = getMetaData("FB_ccpa")
        if (data != null) {
            setFacebookDataProcessing(data != "0")
        } else {
            val ccpa = this.settings.ccpaStatus
            if (ccpa != 0)
                setFacebookDataProcessing(ccpa != 2)
        }

        // Settings are built before getInstance because the instance is created with them; later
        // changes arrive through onMuteAdSoundsChanged and onDebugModeChanged.
        val settings = AppLovinSdkSettings(context)
        settings.isMuted = this.settings.mutedAdSounds
        settings.setVerboseLogging(this.settings.debugMode)
        if (this.settings.testDeviceIDs.isNotEmpty())
            settings.setTestDeviceAdvertisingIds(this.settings.testDeviceIDs.toList())

        sdk = AppLovinSdk.getInstance(appID, settings, context)
        // The MAX provider is chosen either by bidding or by AL_max metadata equal to "1".
        if (biddingEnabled || getMetaData("AL_max") == "1")
            sdk.mediationProvider = "max"
        if (userID.isNotEmpty())
            sdk.userIdentifier = userID
        // Passing this registers onSdkInitialized as the completion callback.
        sdk.initializeSdk(this)
    }

    override fun onSdkInitialized(configuration: AppLovinSdkConfiguration?) {
        // Reports success whatever the configuration holds, including null.
        onInitialized(true, "")
    }

    /**
     * Calls the Facebook data-processing setter by reflection so the adapter works without that
     * SDK; a missing class or method, or any error from the call, is swallowed. true passes the
     * LDU option with both numeric arguments 0, false passes an empty option list.
     */
    private fun setFacebookDataProcessing(limitedDataUse: Boolean) {
        try {
            val methodClass = Class.forName("com.facebook.ads.internal.settings.AdInternalSettings")
            val method = methodClass.getMethod("setDataProcessingOptions",
                Array<String>::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            if (limitedDataUse) {
                method.invoke(null, arrayOf("LDU"), 0, 0)
            } else {
                method.invoke(null, arrayOf<String>(), 0, 0)
            }
        } catch (ignored: Throwable) {
        }
    }

    //endregion
    //region Init Ad Type

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // Medium rectangles are not served here; bidding covers them through banner_rtbMREC.
        if (size == AdSize.MEDIUM_RECTANGLE) throw NotImplementedError()
        // An empty zone id makes the agent load by size instead of by zone.
        return AppLovinBannerAgent(info.getString("banner_zoneID", "", null), sdk)
    }

    /**
     * Interstitial and rewarded fall back to built-in zone ids when the settings lack one.
     */
    override fun initInterstitial(info: MediationInfo): MediationAgent =
        AppLovinInterstitialAgent(info.getString("inter_zoneID", "ba5636f75affecbe", ""), sdk)

    override fun initRewarded(info: MediationInfo): MediationAgent =
        AppLovinIncentivizedAgent(info.getString("reward_zoneID", "70a07458a36bb0a0", ""), sdk)

    //endregion
    //region Init Bidding Ad Request

    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        // Demo runs never bid. Types 1, 2 and 4 pick banner, interstitial and rewarded unit ids;
        // the MREC id has no fallback, so an MREC bid is skipped unless configured, and other
        // types get no unit.
        if (info.isDemo) return null
        val apiKey = when (type) {
            1 -> if (size == AdSize.MEDIUM_RECTANGLE)
                info.getString("banner_rtbMREC", "", "") else
                info.getString("banner_rtb", "a2ae9b429fe4ef50", "")
            2 -> info.getString("inter_rtb", "a47d45d5c0bc87ab", "")
            4 -> info.getString("reward_rtb", "cdb77e51fc16cac5", "")
            else -> ""
        }
        if (apiKey.isEmpty()) {
            return null
        }
        biddingEnabled = true
        return AppLovinBiddingUnit(type, info, apiKey, this)
    }

    //endregion
    //region Init Debugging

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        // Both callbacks write to the live SDK settings, so sdk must already be initialized.
        sdk.settings.isMuted = muted
    }

    override fun onDebugModeChanged(enabled: Boolean) {
        sdk.settings.setVerboseLogging(enabled)
    }

    //endregion
    //region MAX SDK Watcher

    override fun onMessageReceived(message: AppLovinCommunicatorMessage?) {
        // Communicator messages are only logged as warnings.
        warning(message.toString())
    }

    //endregion
}
