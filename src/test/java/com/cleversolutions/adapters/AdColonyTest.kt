/*
 * Checks the AdColony adapter in two ways. The first test loads and shows each ad type with
 * AdColony as the only network. The second makes a real OpenRTB interstitial bid, which fails
 * without network, and then feeds responses to the unit by hand. Private fields are read by
 * reflection to see the secure flag and the bid's expiry.
 */
package com.cleversolutions.adapters

import com.cleversolutions.TestApp
import com.cleversolutions.adapters.adcolony.AdColonyAdapter
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.internal.mediation.MediationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdColonyTest {
    @Test
    fun loadsAndShowsEachAdType() {
        TestApp.start(TestApp.oneNetwork("""{"net":"AdColony","appId":"a","banner_Id":"b","inter_Id":"i","reward_Id":"r"}"""))
        assertTrue(TestApp.loadAll())
        assertEquals(listOf("shown"), TestApp.show(AdType.BANNER))
        assertEquals(listOf("shown", "closed"), TestApp.show(AdType.INTERSTITIAL))
        assertEquals(listOf("shown", "reward", "closed"), TestApp.show(AdType.REWARDED))
    }

    @Test
    fun openRtbBidWithSignalsTakesPriceAndMarkupOfItsImpression() {
        // AdColony has iEcpm 0 so it only bids, and Unity is the waterfall at 2.
        TestApp.start("""{"providers":[{"net":"AdColony","appId":"a","sspId":"s","inter_rtb":"z"},
            {"net":"Unity","GameID":"1","inter_PlacementID":"i"}],"iEcpm":[0,2],"userIP":"10.0.0.2"}""")
        CAS.loadAd(AdType.INTERSTITIAL)
        assertTrue(TestApp.idleUntil { CAS.isAdReady(AdType.INTERSTITIAL) })
        // Signals are collected during the load.
        assertTrue((MediationManager.findAdapter("AdColony") as AdColonyAdapter).signals.isNotEmpty())
        // single requires exactly one interstitial bidding unit.
        val unit = MediationManager.getController(AdType.INTERSTITIAL).bidding.bidItems.single()
        // The request was made and failed: no network here
        assertTrue(unit.auctionId.isNotEmpty())
        assertFalse(unit.isAdCached)
        assertEquals(3, unit.currStatus)
        // Cleartext traffic is permitted here, so the bid asks for no secure creatives
        assertEquals(false, unit.javaClass.getDeclaredField("secure").apply { isAccessible = true }.get(unit))

        // Sets the auction id so that impid a1 in the response below matches it; the later a0
        // response does not match.
        unit.auctionId = "a1"
        unit.handlePOSTResponse(JSONObject("""{"bidid":"b","seatbid":[{"seat":"s","bid":[
            {"impid":"a1","price":3.25,"adm":"<vast/>"}]}]}"""))
        // The bid's price becomes the unit's cpm, and its adm becomes the markup.
        assertEquals(3.25, unit.cpm, 1e-9)
        assertEquals("<vast/>", unit.getAdMarkup())
        assertTrue(unit.isAdCached)
        assertEquals(0, unit.currStatus)
        // expiresAt is private in BiddingUnit, so reflection reads it.
        val expiresAt = BiddingUnit::class.java.getDeclaredField("expiresAt").apply { isAccessible = true }.getLong(unit)
        assertTrue("the bid expires", expiresAt > System.currentTimeMillis())

        // The only bid names impression a0, not a1, and the response carries nbr, so the previous
        // bid is dropped and the status returns to 3.
        unit.handlePOSTResponse(JSONObject("""{"seatbid":[{"bid":[{"impid":"a0","price":9}]}],"nbr":2}"""))
        assertNull(unit.bid)
        assertEquals(3, unit.currStatus)
    }
}
