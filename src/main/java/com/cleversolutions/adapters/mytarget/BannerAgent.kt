/*
 * Loads and shows a MyTarget banner from the markup of its bidding unit. Each request destroys the
 * previous view and builds a fresh MyTargetView sized by loadedSizeIndex. Listener events count
 * only for the current view. The unit's win notice is posted when the banner is shown.
 */
package com.cleversolutions.adapters.mytarget

import android.view.View
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.my.target.ads.MyTargetView
import com.my.target.common.MyTargetVersion

class BannerAgent(private val slotId: Int, private val unit: MyTargetBiddingUnit) :
    MediationBannerAgent(), MyTargetView.MyTargetViewListener {

    private var adView: MyTargetView? = null

    override fun getVersionInfo(): String = MyTargetVersion.VERSION

    override fun getView(): View? = adView

    override fun requestAd() {
        requestMainThread()
        super.requestAd()
    }

    override fun showAd() {
        super.showAd()
        unit.postWinNotice()
    }

    override fun onRequestMainThread() {
        destroyMainThread(adView)
        val view = MyTargetView(context)
        view.setSlotId(slotId)
        view.setAdSize(
            when (loadedSizeIndex) {
                1 -> MyTargetView.AdSize.ADSIZE_728x90
                2 -> MyTargetView.AdSize.ADSIZE_300x250
                else -> MyTargetView.AdSize.ADSIZE_320x50
            }
        )
        view.layoutParams = createLayoutParams()
        view.setListener(this)
        adView = view
        view.loadFromBid(unit.getAdMarkup() ?: "")
    }

    override fun onLoad(view: MyTargetView) {
        // Events from a replaced view no longer match adView and are dropped.
        if (view == adView) onAdLoaded()
    }

    override fun onNoAd(reason: String, view: MyTargetView) {
        if (view != adView) return
        // A failed view is destroyed and forgotten before the failure is reported, so a later
        // request starts clean.
        destroyMainThread(view)
        adView = null
        onAdFailedToLoad(reason)
    }

    override fun onClick(view: MyTargetView) {
        if (view == adView) onAdClicked()
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is MyTargetView) {
            target.destroy()
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(adView)
        adView = null
    }
}
