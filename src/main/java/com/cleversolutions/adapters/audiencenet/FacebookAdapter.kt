/*
 * Configures Audience Network as a mediation network. prepareSettings fills the app id, the
 * platform id and a set of placement ids, either from fixed demo values or from the settings JSON.
 * initMain requires at least one placement, applies the CCPA and mixed-audience flags to
 * AdSettings and starts the SDK, reporting through onInitialized. The init factories build
 * waterfall agents without a bid, and initBidding builds an AudienceNetBiddingUnit for banner,
 * interstitial or rewarded types. placementIds is shared by settings and init and is emptied once
 * SDK initialization is enqueued.
 */
package com.cleversolutions.adapters.audiencenet

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import org.json.JSONObject

class FacebookAdapter : MediationAdapter("Facebook"), AudienceNetworkAds.InitListener {

    /**
     * This is a deduplicated set of placement ids collected by prepareSettings and passed to the
     * SDK in initMain.
     */
    private val placementIds = HashSet<String>()
    /**
     * prepareSettings replaces this with the demo app id or with a non-empty platformId from
     * settings. initBidding returns null while it is empty.
     */
    private var platformId = "2666770870223688"

    override fun getRequiredVersion(): String = "6.7.0"

    override fun getVersionAndVerify(): String {
        return getConstValue("com.facebook.ads.BuildConfig", "VERSION_NAME")
    }

    /**
     * Reports an error only when prepareSettings collected no placement ids.
     */
    override fun getVerifyError(): String? {
        return if (placementIds.isEmpty())
            "Have no zones"
        else ""
    }

    /**
     * Reads one key from the settings and keeps only non-empty values. A missing key yields an
     * empty string and is skipped.
     */
    private fun addPlacementId(json: JSONObject, id: String) {
        val placementId = json.optString(id, "")
        if (placementId.isNotEmpty()) {
            placementIds.add(placementId)
        }
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // Waterfall agents get a null bid, so FacebookBannerAgent loads without calling withBid.
        return FacebookBannerAgent(info.getString("banner_PlacementID", "YOUR_PLACEMENT_ID", null), null)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return AudienceNetInterstitialAgent(info.getString("inter_PlacementID", "YOUR_PLACEMENT_ID", null), null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return AudienceNetRewardedAgent(info.getString("reward_PlacementID", "YOUR_PLACEMENT_ID", null), null)
    }

    override fun initBidding(
        type: Int,
        info: MediationInfo,
        size: AdSize?
    ): BiddingUnit? {
        // Demo mode, or a missing app id or platform id, disables bidding entirely.
        if (info.isDemo || appID.isEmpty() || platformId.isEmpty()) return null
        // Type 2 reads inter_rtb, 1 reads banner_rtb and 4 reads reward_rtb. Any other type, for
        // example 3, returns null at once.
        val placementId: String = when (type) {
            2 ->
                info.getString("inter_rtb", "4104481776262846_4104482036262820", "")
            1 ->
                info.getString("banner_rtb", "4104481776262846_4104482116262812", "")
            4 ->
                info.getString("reward_rtb", "4104481776262846_4104482082929482", "")
            else -> return null
        }
        // An empty placement from getString means no bidding unit is created for this type.
        if (placementId.isEmpty()) return null

        return AudienceNetBiddingUnit(type, info, appID, platformId, placementId, size)
    }

    override fun prepareSettings(info: MediationInfo) {
        // Demo mode uses a fixed app id, reuses it as platformId, and registers the demo placement
        // as the only zone.
        if (info.isDemo) {
            setAppID("2891794747753785")
            platformId = appID
            placementIds.add("YOUR_PLACEMENT_ID")
        } else {
            val json = info.readSettings()
            // An app id that is already set is kept; settings fill it only when it is empty.
            if (appID.isEmpty()) {
                setAppID(json.optString("appId"))
            }
            if (json.optString("platformId").isNotEmpty()) {
                platformId = json.optString("platformId")
            }
            // Bidding and waterfall keys feed the same set, so a placement listed under two keys
            // is stored once.
            addPlacementId(json, "banner_rtb")
            addPlacementId(json, "inter_rtb")
            addPlacementId(json, "reward_rtb")

            addPlacementId(json, "banner_PlacementID")
            addPlacementId(json, "inter_PlacementID")
            addPlacementId(json, "reward_PlacementID")
        }
    }

    override fun initMain() {
        if (placementIds.isEmpty()) {
            onInitialized(false, "Have no zones")
            return
        }
        val context = contextService.getContext()

        // Status 0 leaves data processing options untouched, 1 sets the LDU option with country
        // and state 0, and any other value sets an empty option list.
        when (settings.getCcpaStatus()) {
            0 -> Unit
            1 ->
                AdSettings.setDataProcessingOptions(Array(1) { "LDU" }, 0, 0)
            else ->
                AdSettings.setDataProcessingOptions(emptyArray())
        }

        // Mixed audience is only ever switched on here, never off.
        if (settings.getTaggedAudience() == 1) {
            AdSettings.setMixedAudience(true)
        }

        // An already initialized SDK reports success at once, and placementIds is left as it is.
        if (AudienceNetworkAds.isInitialized(context)) {
            onInitialized(true, "")
        } else {
            AudienceNetworkAds
                .buildInitSettings(context)
                .withPlacementIds(placementIds.toList())
                .withInitListener(this)
                .initialize()
            // Clear after enqueue
            placementIds.clear()
        }
    }

    override fun onInitialized(result: AudienceNetworkAds.InitResult?) {
        // A null result is treated as a failure with the message "Internal error".
        if (result != null && result.isSuccess) {
            onInitialized(true, "")
        } else {
            onInitialized(false, result?.message ?: "Internal error")
        }
    }
}
