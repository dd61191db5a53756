// Stand-in for the MoPub SDK (com.mopub:mopub-sdk 5.18.0, not served here), package com.mopub.common: only the members the adapters use.
package com.mopub.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mopub.common.logging.MoPubLog

object MoPub {
    const val SDK_VERSION = "5.18.0"

    private var initialized = false

    @JvmStatic
    fun isSdkInitialized(): Boolean = initialized

    /**
     * This stub ignores the configuration and always marks the SDK initialized on the next
     * main-looper turn, while the MoPub SDK uses the ad unit and settings it was built with.
     */
    @JvmStatic
    fun initializeSdk(
        context: Context,
        sdkConfiguration: SdkConfiguration,
        sdkInitializationListener: SdkInitializationListener?
    ) {
        Handler(Looper.getMainLooper()).post {
            initialized = true
            sdkInitializationListener?.onInitializationFinished()
        }
    }
}

class MoPubReward

class SdkConfiguration private constructor() {
    class Builder(adUnitId: String) {
        fun withLogLevel(logLevel: MoPubLog.LogLevel): Builder = this

        fun build(): SdkConfiguration = SdkConfiguration()
    }
}

interface SdkInitializationListener {
    fun onInitializationFinished()
}
