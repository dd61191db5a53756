// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads 3.7.5, not served here): only the members the adapters use.
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

interface IUnityAdsInitializationListener {
    fun onInitializationComplete()
    fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String?)
}

interface IUnityAdsLoadListener {
    fun onUnityAdsAdLoaded(placementId: String)
    fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError?, message: String?)
}

interface IUnityAdsShowListener {
    fun onUnityAdsShowClick(placementId: String)
    fun onUnityAdsShowStart(placementId: String)
    fun onUnityAdsShowComplete(placementId: String, error: UnityAds.UnityAdsShowCompletionState?)
    fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError?, message: String?)
}

class UnityAds private constructor() {
    // Initialisation always succeeds here, so no error is ever raised.
    enum class UnityAdsInitializationError

    enum class UnityAdsLoadError { NO_FILL }

    enum class UnityAdsShowCompletionState { COMPLETED }

    enum class UnityAdsShowError { NOT_READY }

    companion object {
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
        private val loadedPlacements = HashSet<String>()

        @Volatile
        private var initialized = false

        @JvmStatic
        fun isSupported(): Boolean = true

        @JvmStatic
        fun isInitialized(): Boolean = initialized

        /**
         * This stub ignores the game id and test mode and always completes, while Unity Ads checks
         * the game id and can call onInitializationFailed.
         */
        @JvmStatic
        fun initialize(
            context: Context,
            gameId: String,
            testMode: Boolean,
            enablePerPlacementLoad: Boolean,
            listener: IUnityAdsInitializationListener?
        ) {
            mainHandler.post {
                initialized = true
                listener?.onInitializationComplete()
            }
        }

        @JvmStatic
        fun setDebugMode(debugMode: Boolean) {}

        /**
         * Any non-empty placement loads here without a network request, while Unity Ads fetches
         * content and can fail for reasons other than no fill.
         */
        @JvmStatic
        fun load(placementId: String, listener: IUnityAdsLoadListener?) {
            mainHandler.post {
                if (placementId.isNotEmpty()) {
                    loadedPlacements.add(placementId)
                    listener?.onUnityAdsAdLoaded(placementId)
                } else {
                    listener?.onUnityAdsFailedToLoad(
                        placementId, UnityAdsLoadError.NO_FILL, "No fill for placement "
                    )
                }
            }
        }

        /**
         * No ad is displayed in this stub, and every show of a loaded placement completes as
         * COMPLETED, while Unity Ads plays the ad and can also report SKIPPED.
         */
        @JvmStatic
        fun show(activity: Activity, placementId: String, listener: IUnityAdsShowListener?) {
            mainHandler.post {
                if (loadedPlacements.remove(placementId)) {
                    listener?.onUnityAdsShowStart(placementId)
                    listener?.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED)
                } else {
                    listener?.onUnityAdsShowFailure(
                        placementId, UnityAdsShowError.NOT_READY, "Placement  is not ready"
                    )
                }
            }
        }
    }
}
