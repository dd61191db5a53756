/*
 * Reads MyTarget's ids from the mediation settings, initialises the MyTarget SDK and creates a
 * bidding unit per ad type with its slot. It also exposes the bidder token and the publisher id.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInfo
import com.my.target.common.MyTargetManager
import com.my.target.common.MyTargetVersion

class MyTargetAdapter : MediationAdapter("MyTarget") {

    private var publisherId = 0
    private var bannerSlot = 0
    private var interSlot = 0
    private var rewardSlot = 0

    override fun getVersionAndVerify(): String = MyTargetVersion.VERSION

    override fun getRequiredVersion() = "5.14.4"

    override fun prepareSettings(info: MediationInfo) {
        val json = info.readSettings()
        // Each key falls back to the current value, so a missing key keeps what an earlier call
        // set, while a present 0 overwrites it.
        appID = json.optString("appId", appID)
        publisherId = json.optInt("pid", publisherId)
        bannerSlot = json.optInt("banner_slot", bannerSlot)
        interSlot = json.optInt("inter_slot", interSlot)
        rewardSlot = json.optInt("reward_slot", rewardSlot)
    }

    override fun initMain() {
        // Initialisation runs on the calling thread, and anything thrown is reported as a failed
        // init with its text.
        try {
            MyTargetManager.initSdk(contextService.context)
            onInitialized(true, "")
        } catch (e: Throwable) {
            onInitialized(false, e.toString())
        }
    }

    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        val slotId = when (type) {
            1 -> bannerSlot
            2 -> interSlot
            4 -> rewardSlot
            else -> return null
        }
        // A slot of 0 or less, as when its key was never set, yields no unit.
        if (slotId <= 0) return null
        return MyTargetBiddingUnit(type, info, slotId, size, this)
    }

    fun getBuyerUid(): String = MyTargetManager.getBidderToken(contextService.context)

    fun getPid(): Int = publisherId
}
