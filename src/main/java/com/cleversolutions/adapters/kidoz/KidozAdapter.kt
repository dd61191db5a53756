/*
 * Connects the Kidoz SDK to the mediation framework. It validates the app ID and token, starts the
 * SDK once, and creates a banner agent or a full-screen agent for each ad format. prepareSettings
 * fills the credentials before initMain uses them. The init result can arrive through the EventBus
 * handler or through the SDKEventListener callbacks, and both paths end in onInitialized.
 */
package com.cleversolutions.adapters.kidoz

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.kidoz.sdk.api.KidozInterstitial
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.general.EventMessage
import com.kidoz.sdk.api.general.utils.ConstantDef
import com.kidoz.sdk.api.general.utils.SDKLogger
import com.kidoz.sdk.api.general.utils.Utils
import com.kidoz.sdk.api.interfaces.SDKEventListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONException

class KidozAdapter : MediationAdapter("Kidoz"), SDKEventListener {

    /**
     * This starts empty, and prepareSettings fills it from the demo values or from the "Token"
     * setting.
     */
    private var appToken = ""

    override fun getAdapterVersion() = "8.9.2.4"

    override fun getRequiredVersion() = ""

    /**
     * An empty result means the credentials are valid. For example, AppID "123" with a
     * 10-character token passes, AppID "abc" fails the toLong check, and a token of 49 characters
     * fails the length check.
     */
    override fun getVerifyError(): String {
        return when {
            appID.isEmpty() -> "App Id is empty"
            appToken.isEmpty() || appToken.length > 48 -> "App Token must have 1-48 size"
            else -> try {
                appID.toLong()
                ""
            } catch (e: NumberFormatException) {
                "App Id must be an integer"
            }
        }
    }

    override fun getVersionAndVerify(): String {
        return KidozSDK.getSDKVersion()
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // Only slots of at least 320 by 50 get an agent. A 300 by 250 request fails the width
        // check and throws.
        if (size.height >= 50 && size.width >= 320) {
            return KidozBannerAgent()
        }
        throw NotImplementedError()
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Interstitial and rewarded placements share one agent class, and the ad type passed in
        // selects the behaviour.
        return KidozInterstitialAgent(KidozInterstitial.AD_TYPE.INTERSTITIAL)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return KidozInterstitialAgent(KidozInterstitial.AD_TYPE.REWARDED_VIDEO)
    }

    override fun prepareSettings(info: MediationInfo) {
        // Credentials that are already set are kept, so repeated calls do not overwrite them.
        if (appID.isEmpty() || appToken.isEmpty()) {
            // Demo mode uses fixed built-in credentials instead of the server settings.
            appID = if (info.isDemo()) {
                "5".also { appToken = "DEMO_APP_TOKEN" }
            } else {
                val settings = info.readSettings()
                appToken = settings.optString("Token", "")
                settings.optString("AppID", "")
            }
        }
    }

    override fun onDebugModeChanged(debug: Boolean) {
        // The same flag is applied to all three of the SDK's logging switches.
        ConstantDef.setDGM(debug)
        SDKLogger.a = debug
        KidozSDK.setLoggingEnabled(debug)
    }

    @Throws(JSONException::class)
    override fun initMain() {
        val error = verifyError
        // Invalid credentials end initialization at once, and the SDK is never contacted.
        if (error.isNotEmpty()) {
            onInitialized(false, error)
        } else {
            val activity = contextService.activity
            onDebugModeChanged(settings.debugMode)
            // Registration happens before initialize, so the SDK's init events reach
            // onHandleEvent.
            EventBus.getDefault().register(this)
            // If the SDK is already running, success is reported straight away, because no new
            // init event would arrive.
            if (KidozSDK.isInitialised()) {
                onInitSuccess()
            } else {
                Utils.preInitiate(activity)
                KidozSDK.initialize(activity.applicationContext, appID, appToken)
            }
        }
    }

    override fun onInitSuccess() {
        onInitialized(true, "")
    }

    override fun onInitError(error: String) {
        onInitialized(false, error)
    }

    @Subscribe
    fun onHandleEvent(event: EventMessage) {
        // Only the three init outcomes change the adapter's state; every other message is just
        // logged.
        when (event.messageType) {
            EventMessage.MessageType.INIT_SDK -> {
                onInitSuccess()
            }
            EventMessage.MessageType.INIT_SDK_FAIL_NO_SERVER_RESULT -> {
                onInitError("No server result")
            }
            EventMessage.MessageType.INIT_SDK_FAIL_VALIDATION_EXCEPTION -> {
                onInitError("Validation exception")
            }
            else -> log("${event.messageType.name}:${event.additionalParam}")
        }
    }
}
