// Stand-in for the Audience Network SDK (com.facebook.android:audience-network-sdk 6.7.0, not served here): only the members the adapters use.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import java.util.UUID

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

private fun onMain(block: () -> Unit) {
    mainHandler.post(block)
}

private fun noFill() = AdError(1001, "No fill")

interface Ad

class AdError(val errorCode: Int, val errorMessage: String)

object BidderTokenProvider {
    private val token: String = UUID.randomUUID().toString().replace("-", "")

    @JvmStatic
    fun getBidderToken(context: Context): String = token
}

class AdSize private constructor() {
    companion object {
        @JvmField
        val BANNER_HEIGHT_50 = AdSize()

        @JvmField
        val BANNER_HEIGHT_90 = AdSize()

        @JvmField
        val RECTANGLE_HEIGHT_250 = AdSize()
    }
}

object AdSettings {
    private var dataProcessingOptions: Array<String> = emptyArray()
    private var mixedAudience = false

    @JvmStatic
    fun setDataProcessingOptions(options: Array<String>) {
        dataProcessingOptions = options
    }

    @JvmStatic
    fun setDataProcessingOptions(options: Array<String>, country: Int, state: Int) {
        dataProcessingOptions = options
    }

    @JvmStatic
    fun setMixedAudience(mixed: Boolean) {
        mixedAudience = mixed
    }
}

class AudienceNetworkAds private constructor() {
    interface InitListener {
        fun onInitialized(result: InitResult?)
    }

    interface InitResult {
        val isSuccess: Boolean
        val message: String
    }

    class InitSettingsBuilder internal constructor(private val context: Context) {
        private var placementIds: List<String> = emptyList()
        private var listener: InitListener? = null

        fun withPlacementIds(placementIds: List<String>): InitSettingsBuilder {
            this.placementIds = placementIds
            return this
        }

        fun withInitListener(listener: InitListener): InitSettingsBuilder {
            this.listener = listener
            return this
        }

        fun initialize() {
            val target = listener
            onMain {
                initialized = true
                target?.onInitialized(object : InitResult {
                    override val isSuccess = true
                    override val message = "Initialized"
                })
            }
        }
    }

    companion object {
        @Volatile
        private var initialized = false

        @JvmStatic
        fun isInitialized(context: Context): Boolean = initialized

        @JvmStatic
        fun buildInitSettings(context: Context) = InitSettingsBuilder(context)
    }
}

class InterstitialAd(context: Context, private val placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null

    var isAdLoaded = false
        private set
    var isAdInvalidated = false
        private set

    class InterstitialLoadAdConfig internal constructor(
        internal val listener: InterstitialAdListener?,
        internal val bid: String?
    )

    class InterstitialAdLoadConfigBuilder internal constructor() {
        private var listener: InterstitialAdListener? = null
        private var bid: String? = null

        fun withAdListener(listener: InterstitialAdListener): InterstitialAdLoadConfigBuilder {
            this.listener = listener
            return this
        }

        fun withBid(bid: String): InterstitialAdLoadConfigBuilder {
            this.bid = bid
            return this
        }

        fun build() = InterstitialLoadAdConfig(listener, bid)
    }

    fun buildLoadAdConfig() = InterstitialAdLoadConfigBuilder()

    fun loadAd(config: InterstitialLoadAdConfig) {
        listener = config.listener
        onMain {
            if (isAdInvalidated) return@onMain
            if (placementId.isNotEmpty()) {
                isAdLoaded = true
                listener?.onAdLoaded(this)
            } else {
                listener?.onError(this, noFill())
            }
        }
    }

    fun show(): Boolean {
        if (!isAdLoaded || isAdInvalidated) return false
        isAdLoaded = false
        onMain {
            listener?.onInterstitialDisplayed(this)
            listener?.onLoggingImpression(this)
            listener?.onInterstitialDismissed(this)
        }
        return true
    }

    fun destroy() {
        isAdLoaded = false
        isAdInvalidated = true
        listener = null
    }
}

class RewardedVideoAd(context: Context, private val placementId: String) : Ad {
    private var listener: RewardedVideoAdListener? = null

    var isAdLoaded = false
        private set
    var isAdInvalidated = false
        private set

    class RewardedVideoLoadAdConfig internal constructor(
        internal val listener: RewardedVideoAdListener?,
        internal val bid: String?
    )

    class RewardedVideoAdLoadConfigBuilder internal constructor() {
        private var listener: RewardedVideoAdListener? = null
        private var bid: String? = null

        fun withAdListener(listener: RewardedVideoAdListener): RewardedVideoAdLoadConfigBuilder {
            this.listener = listener
            return this
        }

        fun withBid(bid: String): RewardedVideoAdLoadConfigBuilder {
            this.bid = bid
            return this
        }

        fun build() = RewardedVideoLoadAdConfig(listener, bid)
    }

    fun buildLoadAdConfig() = RewardedVideoAdLoadConfigBuilder()

    fun loadAd(config: RewardedVideoLoadAdConfig) {
        listener = config.listener
        onMain {
            if (isAdInvalidated) return@onMain
            if (placementId.isNotEmpty()) {
                isAdLoaded = true
                listener?.onAdLoaded(this)
            } else {
                listener?.onError(this, noFill())
            }
        }
    }

    fun show(): Boolean {
        if (!isAdLoaded || isAdInvalidated) return false
        isAdLoaded = false
        onMain {
            listener?.onLoggingImpression(this)
            listener?.onRewardedVideoCompleted()
            listener?.onRewardedVideoClosed()
        }
        return true
    }

    fun destroy() {
        isAdLoaded = false
        isAdInvalidated = true
        listener = null
    }
}

class AdView(context: Context, private val placementId: String, adSize: AdSize) :
    FrameLayout(context), Ad {
    private var listener: AdListener? = null

    var isAdInvalidated = false
        private set

    class AdViewLoadConfig internal constructor(
        internal val listener: AdListener?,
        internal val bid: String?
    )

    class AdViewLoadConfigBuilder internal constructor() {
        private var listener: AdListener? = null
        private var bid: String? = null

        fun withAdListener(listener: AdListener): AdViewLoadConfigBuilder {
            this.listener = listener
            return this
        }

        fun withBid(bid: String): AdViewLoadConfigBuilder {
            this.bid = bid
            return this
        }

        fun build() = AdViewLoadConfig(listener, bid)
    }

    fun buildLoadAdConfig() = AdViewLoadConfigBuilder()

    fun loadAd(config: AdViewLoadConfig) {
        listener = config.listener
        onMain {
            if (isAdInvalidated) return@onMain
            if (placementId.isNotEmpty()) listener?.onAdLoaded(this)
            else listener?.onError(this, noFill())
        }
    }

    fun destroy() {
        isAdInvalidated = true
        listener = null
    }
}
