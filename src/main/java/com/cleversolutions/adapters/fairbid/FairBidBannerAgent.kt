package com.cleversolutions.adapters.fairbid

import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.fyber.FairBid
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions

internal class FairBidBannerAgent(
    private val unit: FairBidBiddingUnit
) : MediationBannerAgent(), BannerListener {

    private val placementId = unit.getPlacementId().toString()
    private var container: FrameLayout? = null
    private var impressionReceived = false

    override fun getVersionInfo() = FairBid.SDK_VERSION

    override fun getView(): View? = container

    override fun requestAd() {
        super.requestAd()
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val activity = findActivity()
        val banner = container ?: FrameLayout(activity).also { container = it }
        banner.layoutParams = createLayoutParams()
        impressionReceived = false
        Banner.setBannerListener(this)
        // FairBid renders the banner into the container, then reports its Impression Data in onShow
        Banner.show(placementId, BannerOptions().placeInContainer(banner), activity)
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is FrameLayout) {
            target.removeAllViews()
            // The FairBid banner is kept per placement: leave it to a newer agent of the same unit
            val current = unit.agent
            if (current == null || current === this) {
                Banner.destroy(placementId)
            }
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(getView())
        container = null
    }

    // region Listener handlers
    override fun onError(placementId: String, error: BannerError) {
        if (placementId != this.placementId) return
        destroyMainThread(getView())
        container = null
        if (error.failure == RequestFailure.NO_FILL) {
            unit.onLoadFailed(this, "No Fill")
        } else {
            unit.onLoadFailed(this, error.errorMessage)
        }
    }

    override fun onLoad(placementId: String) {}

    override fun onShow(placementId: String, impressionData: ImpressionData) {
        if (placementId != this.placementId) return
        if (impressionReceived) {
            // A new banner rendered in the container that is already shown
            onAdShown()
        } else {
            // The first impression is the load: CAS reports it shown when it shows the view (showAd)
            impressionReceived = true
            unit.onImpressionLoaded(this, impressionData)
        }
    }

    override fun onClick(placementId: String) {
        if (placementId == this.placementId) {
            onAdClicked()
        }
    }

    override fun onRequestStart(placementId: String) {}
    // endregion
}
