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
    @JvmStatic
    fun setDataProcessingOptions(options: Array<String>) {}

    @JvmStatic
    fun setDataProcessingOptions(options: Array<String>, country: Int, state: Int) {}

    @JvmStatic
    fun setMixedAudience(mixed: Boolean) {}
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
        private var listener: InitListener? = null

        fun withPlacementIds(placementIds: List<String>): InitSettingsBuilder {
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

// The load config of every ad type: its listener (a bid payload loads like any fill)
class LoadAdConfig<L : AdListener> internal constructor(internal val listener: L?)

class LoadAdConfigBuilder<L : AdListener> internal constructor() {
    private var listener: L? = null

    fun withAdListener(listener: L): LoadAdConfigBuilder<L> {
        this.listener = listener
        return this
    }

    /**
     * The bid payload is ignored here, so any non-empty placement fills, while Audience Network
     * loads the ad of the given bid.
     */
    fun withBid(bid: String) = this

    fun build() = LoadAdConfig(listener)
}

// Loads a fill for a non-empty placement, else answers no fill
private fun <L : AdListener> Ad.load(placementId: String, listener: L?, invalidated: () -> Boolean, loaded: () -> Unit) {
    onMain {
        if (invalidated()) return@onMain
        if (placementId.isNotEmpty()) {
            loaded()
            listener?.onAdLoaded(this)
        } else {
            listener?.onError(this, noFill())
        }
    }
}

abstract class FullscreenAd<L : AdListener>(private val placementId: String) : Ad {
    protected var listener: L? = null

    var isAdLoaded = false
        private set
    var isAdInvalidated = false
        private set

    fun buildLoadAdConfig() = LoadAdConfigBuilder<L>()

    fun loadAd(config: LoadAdConfig<L>) {
        listener = config.listener
        load(placementId, listener, { isAdInvalidated }) { isAdLoaded = true }
    }

    fun show(): Boolean {
        if (!isAdLoaded || isAdInvalidated) return false
        isAdLoaded = false
        val target = listener ?: return true
        onMain { showEvents(target) }
        return true
    }

    protected abstract fun showEvents(listener: L)

    fun destroy() {
        isAdLoaded = false
        isAdInvalidated = true
        listener = null
    }
}

class InterstitialAd(context: Context, placementId: String) : FullscreenAd<InterstitialAdListener>(placementId) {
    /**
     * All three events fire at once in this stub, while Audience Network raises
     * onInterstitialDismissed only when the user closes the ad.
     */
    override fun showEvents(listener: InterstitialAdListener) {
        listener.onInterstitialDisplayed(this)
        listener.onLoggingImpression(this)
        listener.onInterstitialDismissed(this)
    }
}

class RewardedVideoAd(context: Context, placementId: String) : FullscreenAd<RewardedVideoAdListener>(placementId) {
    override fun showEvents(listener: RewardedVideoAdListener) {
        listener.onLoggingImpression(this)
        listener.onRewardedVideoCompleted()
        listener.onRewardedVideoClosed()
    }
}

class AdView(context: Context, private val placementId: String, adSize: AdSize) :
    FrameLayout(context), Ad {
    private var listener: AdListener? = null

    var isAdInvalidated = false
        private set

    fun buildLoadAdConfig() = LoadAdConfigBuilder<AdListener>()

    fun loadAd(config: LoadAdConfig<AdListener>) {
        listener = config.listener
        // A loaded AdView in this stub adds no view to itself, unlike Audience Network, which
        // renders the banner inside it.
        load(placementId, listener, { isAdInvalidated }) {}
    }

    fun destroy() {
        isAdInvalidated = true
        listener = null
    }
}
