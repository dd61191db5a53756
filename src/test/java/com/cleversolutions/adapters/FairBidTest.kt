/*
 * Checks the FairBid adapter, which only bids. It covers winning each ad type when nothing else
 * competes, pricing from net payout or from the demand source network's eCPM, and losing to a
 * better Unity waterfall agent. ImpressionData's loaded values are set before a load to steer the
 * bid, and restore resets them after each test.
 */
package com.cleversolutions.adapters

import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.mediation.MediationManager
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.ImpressionData.PriceAccuracy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FairBidTest {
    /**
     * FairBid's bidding ids per ad type, given as numbers.
     */
    private val fairBid = """{"net":"FairBid","appId":"fb","banner_rtb":11,"inter_rtb":12,"reward_rtb":13}"""

    // FairBid has no eCPM: it only bids; Unity (no placements of its own) gives the eCPMs
    private fun start(unity: String, iEcpm: Int, rEcpm: Int) = TestApp.start(
        """{"providers":[$fairBid,{"net":"Unity","GameID":"1"$unity}],"bEcpm":[0,0],"iEcpm":[0,$iEcpm],"rEcpm":[0,$rEcpm],"userIP":"10.0.0.2"}"""
    )

    private fun bidding(type: AdType) = MediationManager.getController(type).bidding

    /**
     * Waits at most 5 s for done, which by default is readiness of the type.
     */
    private fun load(type: AdType, done: () -> Boolean = { CAS.isAdReady(type) }) {
        CAS.loadAd(type)
        assertTrue(TestApp.idleUntil(5000, done))
    }

    @After
    fun restore() {
        // The defaults are payout 0.001, programmatic accuracy and FairBid as the source.
        ImpressionData.loadedNetPayout = 0.001
        ImpressionData.loadedPriceAccuracy = PriceAccuracy.PROGRAMMATIC
        ImpressionData.loadedDemandSource = "FairBid"
    }

    @Test
    fun bidsAndShowsEachAdType() {
        start("", 0, 0)
        assertTrue(TestApp.loadAll())
        // With every eCPM at 0, each type's current unit is FairBid's.
        AdType.values().forEach { assertEquals("FairBid", bidding(it).currentUnit?.network) }
        assertEquals(listOf("shown"), TestApp.show(AdType.BANNER))
        assertEquals(listOf("shown", "closed"), TestApp.show(AdType.INTERSTITIAL))
        assertEquals(listOf("shown", "reward", "closed"), TestApp.show(AdType.REWARDED))
    }

    @Test
    fun pricesBidFromNetPayoutOrElseNetworkEcpm() {
        start("", 0, 7)
        ImpressionData.loadedNetPayout = 0.0042
        load(AdType.INTERSTITIAL)
        val paid = bidding(AdType.INTERSTITIAL).currentUnit!!
        // A payout of 0.0042 times 1000 gives 4.2, and accuracy 1 is copied to the agent too.
        assertEquals(4.2, paid.cpm, 1e-9)
        assertEquals(1, paid.priceAccuracy)
        assertEquals(1, paid.agent!!.priceAccuracy)

        // Undisclosed price: the eCPM of the demand source's network
        ImpressionData.loadedPriceAccuracy = PriceAccuracy.UNDISCLOSED
        ImpressionData.loadedDemandSource = "Unity"
        load(AdType.REWARDED)
        val estimated = bidding(AdType.REWARDED).currentUnit!!
        assertEquals("Unity", estimated.demandSource)
        // An undisclosed price takes Unity's rEcpm of 7, with accuracy 2 on both unit and agent.
        assertEquals(7.0, estimated.cpm, 1e-9)
        assertEquals(2, estimated.priceAccuracy)
        assertEquals(2, estimated.agent!!.priceAccuracy)
    }

    @Test
    fun losesToBetterWaterfallNetwork() {
        start(""","inter_PlacementID":"u"""", 5, 0)
        val inter = MediationManager.getController(AdType.INTERSTITIAL)
        // Waits for the Unity agent rather than for readiness, then idles once more so the
        // comparison with the bid is handled.
        load(AdType.INTERSTITIAL) { inter.waterfall.findReadyAgent() != null }
        TestApp.idle()
        // The default payout of 0.001 prices the bid at 1.0, below Unity's 5, so it loses and no
        // current unit remains.
        assertEquals(1.0, bidding(AdType.INTERSTITIAL).bidItems[0].lastPrice, 1e-9)
        assertNull(bidding(AdType.INTERSTITIAL).currentUnit)
        assertEquals("Unity", inter.waterfall.findReadyAgent()?.network)
        // Unity's interstitial also rewards; FairBid's would be shown, closed
        assertEquals(listOf("shown", "reward", "closed"), TestApp.show(AdType.INTERSTITIAL))
    }
}
