/*
 * Wraps an InMobi banner in a FrameLayout that the mediation layer shows as the ad view. Without a
 * bidding unit, a request loads the banner directly. With one, loadBid preloads the banner, fetch
 * callbacks report the bid result to the unit, and the later request calls the preload manager's
 * load to finish it. createBanner destroys any earlier banner, sizes the new one by the loaded
 * size index and builds its container, and disposeAd releases both. The inner event handler routes
 * InMobi callbacks either to this agent's events or to the bidding unit.
 */
package com.cleversolutions.adapters.inmobi

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.sdk.InMobiSdk

internal class InMobiBannerAgent(
    private val placementId: Long,
    bidding: InMobiBiddingUnit?
) : MediationBannerAgent(), InMobiBiddingUnit.BiddingAgent {

    /**
     * Holds the banner at its pixel size and is what getView returns; it is null after disposeAd.
     */
    private var bannerContainer: FrameLayout? = null
    private var banner: InMobiBanner? = null

    override fun getVersionInfo() = InMobiSdk.getVersion()

    override fun getView() = bannerContainer

    fun setBannerContainer(banner: FrameLayout?) {
        bannerContainer = banner
    }

    override fun disposeAd() {
        super.disposeAd()
        setBannerContainer(null)
        // Destroys the SDK banner after its container is dropped, so neither is reused by the next
        // request.
        banner?.destroy()
        banner = null
    }

    override fun onRequestMainThread() {
        // Reuses the banner built by loadBid when there is one, instead of creating a new one.
        val banner = banner ?: createBanner(findActivity())
        // With a bidding unit the banner goes through the preload manager, finishing what loadBid
        // began; otherwise it loads directly.
        if (eventHandler.getBidding != null)
            banner.preloadManager.load()
        else
            banner.load(findActivity())
    }

    override fun requestAd() {
        // The base request step runs first, and then the load moves to the main thread.
        super.requestAd()
        requestMainThread()
    }

    override fun loadBid(context: Context, info: InMobiBiddingUnit) {
        val banner = banner ?: createBanner(findActivity())
        banner.preloadManager.preload()
    }

    /**
     * Initialized during construction, so createBanner can attach it even though it is declared
     * below the methods.
     */
    private val eventHandler: BannerEventHandler = BannerEventHandler(bidding)

    private inner class BannerEventHandler(internal val getBidding: InMobiBiddingUnit?) :
        BannerAdEventListener() {

        override fun onAdClicked(inMobiBanner: InMobiBanner, map: Map<Any, Any>) {
            this@InMobiBannerAgent.onAdClicked()
        }

        override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
            this@InMobiBannerAgent.onAdLoaded()
        }

        override fun onAdFetchSuccessful(inMobiBanner: InMobiBanner, adMetaInfo: AdMetaInfo) {
            // Fetch results only matter when bidding; without a unit they are dropped.
            getBidding?.handleBidSuccess(this@InMobiBannerAgent, adMetaInfo)
        }

        override fun onAdFetchFailed(
            inMobiBanner: InMobiBanner,
            adRequestStatus: InMobiAdRequestStatus
        ) {
            getBidding?.handleBidFailure(this@InMobiBannerAgent, adRequestStatus)
        }

        override fun onAdLoadFailed(
            inMobiBanner: InMobiBanner,
            adRequestStatus: InMobiAdRequestStatus
        ) {
            // Load failures go through the shared status handler whether or not bidding is used.
            handleRequestStatus(this@InMobiBannerAgent, adRequestStatus)
        }
    }

    fun createBanner(activity: Activity): InMobiBanner {
        try {
            // Destroying the previous banner may throw; the error is only logged, so a new banner
            // is still built.
            banner?.destroy()
        } catch (t: Throwable) {
            warning("Destroy error: $t")
        }

        // Index 1 gives a leaderboard, 2 a medium rectangle, and any other value the standard
        // banner.
        val adSize: AdSize = when (getLoadedSizeIndex()) {
            1 -> AdSize.LEADERBOARD
            2 -> AdSize.MEDIUM_RECTANGLE
            else -> AdSize.BANNER
        }

        val banner = InMobiBanner(activity, placementId)
        // With auto refresh off, the banner only changes when a new load is requested.
        banner.setEnableAutoRefresh(false)
        banner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
        banner.setListener(eventHandler)
        this.banner = banner
        val bannerParams = FrameLayout.LayoutParams(adSize.widthPixels(activity), adSize.heightPixels(activity))
        banner.layoutParams = bannerParams
        // The container uses the application context, and its RelativeLayout params copy the
        // banner's pixel width and height.
        val layout = FrameLayout(activity.applicationContext)
        layout.layoutParams = RelativeLayout.LayoutParams(bannerParams)
        layout.addView(banner)
        bannerContainer = layout

        // Tagged audience: 0 not set, 1 children
        val coppa = adSettings.taggedAudience
        if (coppa != 0) {
            // Any nonzero value other than 1 sends coppa "0": taggedAudience 1 gives "1", while 2
            // gives "0".
            val requestParams = hashMapOf<String, String>("coppa" to if (coppa == 1) "1" else "0")
            banner.setExtras(requestParams)
        }
        return banner
    }
}
