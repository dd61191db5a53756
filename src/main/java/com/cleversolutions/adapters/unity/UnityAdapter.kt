/*
 * Connects the Unity Ads SDK to the mediation layer. It checks the version and app id, initializes
 * the SDK on the main thread with mediation and consent metadata, and creates agents for banners,
 * interstitials and rewarded ads. initMain either reports an SDK that is already initialized or
 * schedules run(). The result of run() reaches onInitialized through the SDK's initialization
 * callbacks, or through a caught exception. Interstitial and rewarded use one full-screen agent
 * that differs only by placement id. The banner agent owns a BannerView, which it builds on first
 * use, reuses, and destroys on a failed load or on disposal.
 */
package com.cleversolutions.adapters.unity

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import com.unity3d.services.core.properties.ClientProperties
import com.unity3d.services.core.properties.SdkProperties

/**
 * The adapter is its own initialization listener and also the Runnable that initMain posts.
 */
class UnityAdapter : MediationAdapter("Unity"),
    IUnityAdsInitializationListener, Runnable {

    override fun getVersionAndVerify(): String {
        return SdkProperties.getVersionName()
    }

    override fun getRequiredVersion() = "3.7.5"

    /**
     * When nothing is wrong an empty string is returned, not null; the app id check comes first.
     */
    override fun getVerifyError(): String? {
        return when {
            getAppID().isEmpty() -> "App Id is empty"
            !UnityAds.isSupported() -> "Not supported for API"
            else -> ""
        }
    }

    override fun prepareSettings(info: MediationInfo) {
        // The app id is filled from the mediation info only when none is set yet.
        if (getAppID().isEmpty()) {
            setAppID(info.getString("GameID", "UNITY_GAME_ID", ""))
        }
    }

    override fun initMain() {
        if (UnityAds.isInitialized()) {
            onInitialized(true, "")
        } else {
            // Debug mode is applied before initialization is scheduled on the main thread.
            onDebugModeChanged(getSettings().getDebugMode())
            CASHandler.main(this)
        }
    }

    override fun run() {
        try {
            // Anything thrown in this outer block, including by initialize, is reported as a
            // failed init. The two metadata blocks have their own catches, so their errors only
            // produce warnings.
            val activity = getContextService().getApplication()
            try {
                // The mediation name and SDK version are committed before initialize is called.
                MediationMetaData(activity).run {
                    setName("CAS")
                    setVersion(CAS.getSDKVersion())
                    commit()
                }
            } catch (e: Throwable) {
                warning(e.toString())
            }
            UnityAds.initialize(
                activity,
                getAppID(),
                isDemoAdMode(),
                true,
                this
            )
            // Consent metadata is committed only after initialize has been called.
            try {
                val metaData = MetaData(activity)

                // An explicit U_gdpr value overrides settings: "1" grants consent and any other
                // value denies it. From settings, 0 leaves the flag unset, 1 grants and any other
                // value denies.
                val gdpr = getMetaData("U_gdpr")
                if (gdpr != null) {
                    metaData["gdpr.consent"] = gdpr == "1"
                } else {
                    val userConsent = getSettings().getUserConsent()
                    if (userConsent != 0) {
                        metaData["gdpr.consent"] = userConsent == 1
                    }
                }

                // Here "0" is the denying value: U_ccpa "0" withholds privacy consent and any
                // other value grants it. From settings, 0 leaves it unset, 2 withholds and any
                // other value grants.
                val ccpa = getMetaData("U_ccpa")
                if (ccpa != null) {
                    metaData["privacy.consent"] = ccpa != "0"
                } else {
                    val ccpaStatus = getSettings().getCcpaStatus()
                    if (ccpaStatus != 0) {
                        metaData["privacy.consent"] = ccpaStatus != 2
                    }
                }
                metaData.commit()
            } catch (e: Throwable) {
                warning(e.toString())
            }
        } catch (e: Throwable) {
            onInitialized(false, e.toString())
        }
    }

    override fun onInitializationComplete() {
        onInitialized(true, "")
    }

    override fun onInitializationFailed(
        error: UnityAds.UnityAdsInitializationError,
        message: String?
    ) {
        // A null message is reported as "Unknown".
        onInitialized(false, message ?: "Unknown")
    }

    override fun onDebugModeChanged(debugMode: Boolean) {
        UnityAds.setDebugMode(debugMode)
    }

    override fun initBanner(
        info: MediationInfo, size: AdSize
    ): MediationBannerAgent {
        // Medium rectangle is refused by throwing; every other size gets a UnityBannerAgent.
        if (size == AdSize.MEDIUM_RECTANGLE) {
            throw NotImplementedError()
        }
        val banner = info.getString("banner_PlacementID", "banner", null)
        return UnityBannerAgent(banner)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val video = info.getString("inter_PlacementID", "video", null)
        return UnityVideoAgent(video)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val video = info.getString("reward_PlacementID", "rewardedVideo", null)
        return UnityVideoAgent(video)
    }

    private class UnityVideoAgent(private val placementId: String) :
        MediationAgent(), IUnityAdsLoadListener, IUnityAdsShowListener {

        override fun getVersionInfo(): String {
            return SdkProperties.getVersionName()
        }

        override fun requestAd() {
            // The load itself runs in onRequestMainThread.
            requestMainThread()
        }

        override fun onRequestMainThread() {
            UnityAds.load(placementId, this)
        }

        override fun showAd() {
            val activity = findActivity()
            // A finishing activity is refused by throwing before show is called.
            if (activity.isFinishing) throw Exception("Target activity is finishing")
            UnityAds.show(activity, placementId, this)
        }

        override fun onUnityAdsAdLoaded(placementId: String) {
            onAdLoaded()
        }

        override fun onUnityAdsFailedToLoad(
            placementId: String,
            error: UnityAds.UnityAdsLoadError?,
            message: String?
        ) {
            // NO_FILL gets a fixed message; other errors pass on the SDK message, which may be
            // null.
            if (error == UnityAds.UnityAdsLoadError.NO_FILL) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(message)
            }
        }

        override fun onUnityAdsShowClick(placementId: String) {
            onAdClicked()
        }

        override fun onUnityAdsShowStart(placementId: String) {
            onAdShown()
        }

        override fun onUnityAdsShowComplete(
            placementId: String,
            error: UnityAds.UnityAdsShowCompletionState?
        ) {
            // Completion is reported only for COMPLETED, but close is reported for every outcome,
            // so a skipped ad closes without completing.
            if (error == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                onAdCompleted()
            }
            onAdClosed()
        }

        override fun onUnityAdsShowFailure(
            placementId: String,
            error: UnityAds.UnityAdsShowError?,
            message: String?
        ) {
            // The message falls back to the error name, then to "Internal".
            showFailed(message ?: error?.name ?: "Internal")
        }
    }

    private class UnityBannerAgent(private val placement: String) :
        MediationBannerAgent(), BannerView.IListener {

        /**
         * Built on the first main-thread request and then reused. It is set to null after a failed
         * load or disposal, so the next request builds a new view.
         */
        private var bannerView: BannerView? = null

        override fun getVersionInfo(): String {
            return SdkProperties.getVersionName()
        }

        override fun requestAd() {
            // A banner that is already ready is reported at once, without loading again.
            if (isAdReady()) {
                onAdLoaded()
            } else {
                requestMainThread()
                super.requestAd()
            }
        }

        override fun onRequestMainThread() {
            // The size comes from getSize() only when the view is first built; a reused view keeps
            // the size it was built with.
            val banner = bannerView ?: BannerView(
                findActivity(),
                placement,
                UnityBannerSize(
                    getSize().width,
                    getSize().height
                )
            ).also { bannerView = it }
            banner.listener = this
            banner.load()
        }

        override fun resume() {
            // The SDK's current activity is refreshed before the base resume runs.
            ClientProperties.setActivity(findActivity())
            super.resume()
        }

        override fun getView() = bannerView

        override fun onBannerLoaded(banner: BannerView) {
            onAdLoaded()
        }

        override fun onBannerFailedToLoad(banner: BannerView, info: BannerErrorInfo?) {
            // The failed view is destroyed and dropped, so the next request starts with a new one.
            destroyMainThread(getView())
            bannerView = null
            if (info == null) {
                onAdFailedToLoad("Unknown error")
            } else if (info.errorCode == BannerErrorCode.NO_FILL) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(
                    "${info.errorCode.name}: ${info.errorMessage}",
                    120F
                )
            }
        }

        override fun onBannerClick(view: BannerView?) {
            onAdClicked()
        }

        override fun onBannerLeftApplication(view: BannerView?) {
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            // The base handling runs for every target, but only a BannerView also gets destroy().
            if (target is BannerView) {
                target.destroy()
            }
        }

        override fun disposeAd() {
            super.disposeAd()
            // The view is scheduled for destruction on the main thread and the field is cleared,
            // so getView() returns null afterwards.
            destroyMainThread(getView())
            bannerView = null
        }
    }

}
