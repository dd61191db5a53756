/*
 * Configures FairBid from the mediation settings and hands out one bidding unit per ad type.
 * prepareSettings takes the app id and the three placement ids. initMain then starts the FairBid
 * SDK on the main thread and reports the result. initBidding maps the ad type to its placement and
 * returns no unit when that placement is unset.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.fyber.FairBid
import org.json.JSONObject

class FairBidAdapter : MediationAdapter("FairBid") {

    private var bannerId = 0
    private var interId = 0
    private var rewardId = 0

    override fun getVersionAndVerify(): String = FairBid.SDK_VERSION

    override fun getRequiredVersion() = "3.19.0"

    override fun prepareSettings(info: MediationInfo) {
        val settings = info.readSettings()
        // An app id that is already set is kept, and the settings' appId only fills an empty one.
        if (appID.isEmpty()) {
            appID = settings.optString("appId")
        }
        readPlacements(settings)
    }

    private fun readPlacements(settings: JSONObject) {
        // optInt yields 0 for a missing key, so only positive ids overwrite: {"banner_rtb": 0}
        // keeps the earlier bannerId.
        settings.optInt("banner_rtb").let { if (it > 0) bannerId = it }
        settings.optInt("inter_rtb").let { if (it > 0) interId = it }
        settings.optInt("reward_rtb").let { if (it > 0) rewardId = it }
    }

    override fun initMain() {
        if (appID.isEmpty()) {
            onInitialized(false, "App Id is empty")
            return
        }
        CASHandler.main {
            try {
                // An SDK that has already started is not configured again, so a repeated init
                // still reports success.
                if (!FairBid.hasStarted()) {
                    // Each bid requests its own ad, so FairBid must not request again by itself
                    FairBid.configureForAppId(appID)
                        .disableAutoRequesting()
                        .start(contextService.activity)
                }
                onInitialized(true, "")
            } catch (e: Throwable) {
                onInitialized(false, e.toString())
            }
        }
    }

    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        // Ad type: 1 banner, 2 interstitial, 4 rewarded
        val placementId = when (type) {
            // FairBid banners are 320x50 (728x90 on tablets): no Medium Rectangle
            1 -> if (size == AdSize.MEDIUM_RECTANGLE) 0 else bannerId
            2 -> interId
            4 -> rewardId
            else -> 0
        }
        // Unset placements, unknown types and Medium Rectangle banners all end here with no unit.
        if (placementId <= 0) {
            return null
        }
        return FairBidBiddingUnit(type, info, placementId)
    }
}
