/*
 * Connects the CAS mediation layer to the MoPub SDK. It picks an app-level unit ID from settings,
 * initializes the SDK once, and builds banner, interstitial and rewarded agents for the configured
 * unit IDs. Banner and interstitial agents own their ad objects and listen to them directly.
 * Rewarded events come through one static SDK listener, so the adapter keeps a map from unit ID to
 * rewarded agent and forwards each callback by unit. Initialization reports through onInitialized:
 * directly, from onInitializationFinished, or as a failure from run().
 */
package com.cleversolutions.adapters.mopub

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.mopub.common.MoPub
import com.mopub.common.MoPubReward
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.common.logging.MoPubLog
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubRewardedAdListener
import com.mopub.mobileads.MoPubRewardedAds

internal class MoPubAdapter : MediationAdapter("MoPub"), SdkInitializationListener, MoPubRewardedAdListener,
    Runnable {

    companion object {
        const val KW_KEY = "gmext"

        // Returns an empty string when no targeting data is available
        fun buildKeywords(): String {
            // The output is KW_KEY, a comma, the optional age pair, a comma, then the optional
            // gender pair. For example, age 30 with gender 0 gives "gmext,m_age:30,", and gender 2
            // with age 0 gives "gmext,,m_gender:f".
            val str = StringBuilder()
            str.append(KW_KEY)
            str.append(',')
            val options = CAS.getTargetingOptions()
            // A known location alone keeps the result non-empty even with no age or gender, giving
            // "gmext,,".
            var additional = options.location != null
            if (options.age > 0) {
                str.append("m_age:")
                str.append(options.age)
                additional = true
            }
            str.append(',')
            if (options.gender == 1) {
                str.append("m_gender:m")
            } else if (options.gender == 2) {
                str.append("m_gender:f")
            } else if (!additional) {
                return ""
            }
            return str.toString()
        }
    }

    /**
     * Keyed by rewarded unit ID. A later agent with the same unit replaces the earlier one, and
     * the safe calls below drop callbacks for units that are not in the map.
     */
    private val agents = mutableMapOf<String, MoPubRewardedAgent>()

    override fun getVerifyError(): String = when {
            settings.taggedAudience == 1 -> "Not allowed to tagged for children apps"
            appID.isEmpty() -> "Missing or Invalid MoPub Ad Unit ID"
            else -> ""
        }

    override fun getVersionAndVerify(): String? {
        return getConstValue("com.mopub.common.MoPub", "SDK_VERSION")
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        return if (size == AdSize.MEDIUM_RECTANGLE)
            MoPubBannerAgent(info.getString("banner_mrecId", "252412d5e9364a05ab77d9396346d73d", null))
        else
            MoPubBannerAgent(info.getString("banner_Id", "b195f8dd8ded45fe847ad89ed1d016da", null))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return MoPubInterstitialAgent(info.getString("inter_Id", "24534e1901884e398f1253216226017e", null))
    }

    override fun initMain() {
        // If the SDK is already initialized, only the listener needs attaching. Otherwise this
        // Runnable goes to CASHandler.main so that run() can start initialization.
        if (MoPub.isSdkInitialized()) {
            MoPubRewardedAds.setRewardedAdListener(this)
            onInitialized(true, "")
        } else {
            contextService.activity
            CASHandler.main(this)
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val agent = MoPubRewardedAgent(info.getString("reward_Id", "920b6145fb1546cf8b5cf2ac34638bb7", null))
        // The map is changed through CASHandler.main rather than directly on the caller's thread.
        CASHandler.main { agents[agent.unit] = agent }
        return agent
    }

    override fun onInitializationFinished() {
        MoPubRewardedAds.setRewardedAdListener(this)
        onInitialized(true, "")
    }

    override fun onRewardedAdClicked(adUnitId: String) {
        agents[adUnitId]?.onAdClicked()
    }

    override fun onRewardedAdClosed(adUnitId: String) {
        agents[adUnitId]?.onAdClosed()
    }

    /**
     * One completion can name several unit IDs, and every registered agent among them is told it
     * completed. The reward value itself is not passed on.
     */
    override fun onRewardedAdCompleted(adUnitIds: Set<String>, reward: MoPubReward) {
        adUnitIds.forEach {
            agents[it]?.onAdCompleted()
        }
    }

    override fun onRewardedAdLoadFailure(adUnitId: String, errorCode: MoPubErrorCode) {
        agents[adUnitId]?.onAdFailedToLoad(errorCode.name)
    }

    override fun onRewardedAdLoadSuccess(adUnitId: String) {
        agents[adUnitId]?.onAdLoaded()
    }

    override fun onRewardedAdShowError(adUnitId: String, errorCode: MoPubErrorCode) {
        agents[adUnitId]?.showFailed(errorCode.name)
    }

    override fun onRewardedAdStarted(adUnitId: String) {
        agents[adUnitId]?.onAdShown()
    }

    override fun prepareSettings(info: MediationInfo) {
        // Runs only while appID is empty. The ID comes from the first non-empty value of inter_Id,
        // banner_Id and reward_Id. If all three are missing it stays empty, and getVerifyError
        // then reports it.
        if (appID.isEmpty()) {
            if (info.isDemo()) {
                appID = "b195f8dd8ded45fe847ad89ed1d016da"
                return
            }
            val json = info.readSettings()
            appID = json.optString("inter_Id")
            if (appID.isEmpty()) {
                appID = json.optString("banner_Id")
                if (appID.isEmpty()) {
                    appID = json.optString("reward_Id")
                }
            }
        }
    }

    override fun run() {
        try {
            // This adapter is passed as the initialization listener, so success arrives in
            // onInitializationFinished. Any exception thrown here is reported as a failed
            // initialization instead.
            MoPub.initializeSdk(
                contextService.activity, SdkConfiguration.Builder(appID).apply {
                    withLogLevel(if (settings.debugMode) MoPubLog.LogLevel.DEBUG else MoPubLog.LogLevel.NONE)
                }.build(), this
            )
        } catch (error: Throwable) {
            onInitialized(false, error.toString())
        }
    }

    override fun getRequiredVersion(): String = "5.18.0"
}
