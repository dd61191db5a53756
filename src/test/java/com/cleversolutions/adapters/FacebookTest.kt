/*
 * Checks the Audience Network adapter: load and show per ad type, and an OpenRTB interstitial bid.
 * That bid fails for lack of network and is then fed responses directly. The platformId from the
 * settings reaches the bidding unit, where reflection reads it back.
 */
package com.cleversolutions.adapters

import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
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
class FacebookTest {
    @Test
    fun loadsAndShowsEachAdType() {
        TestApp.start(TestApp.oneNetwork("""{"net":"Facebook","appId":"1","banner_PlacementID":"b","inter_PlacementID":"i","reward_PlacementID":"r"}"""))
        assertTrue(TestApp.loadAll())
        assertEquals(listOf("shown"), TestApp.show(AdType.BANNER))
        assertEquals(listOf("shown", "closed"), TestApp.show(AdType.INTERSTITIAL))
        assertEquals(listOf("shown", "reward", "closed"), TestApp.show(AdType.REWARDED))
    }

    @Test
    fun openRtbBidTakesPriceAndMarkupOfItsImpression() {
        // Facebook only bids, with iEcpm 0, and the Unity waterfall at 2 lets the load finish.
        TestApp.start("""{"providers":[{"net":"Facebook","appId":"1","platformId":"p9","inter_rtb":"p"},
            {"net":"Unity","GameID":"1","inter_PlacementID":"i"}],"iEcpm":[0,2],"userIP":"10.0.0.2"}""")
        CAS.loadAd(AdType.INTERSTITIAL)
        assertTrue(TestApp.idleUntil { CAS.isAdReady(AdType.INTERSTITIAL) })
        val unit = MediationManager.getController(AdType.INTERSTITIAL).bidding.bidItems.single()
        // The request was made and failed: no network here
        assertTrue(unit.auctionId.isNotEmpty())
        // platformId p9 from the settings ends up in the unit's private field.
        assertEquals("p9", unit.javaClass.getDeclaredField("platformId").apply { isAccessible = true }.get(unit))
        assertFalse(unit.isAdCached)
        assertEquals(3, unit.currStatus)

        // Matches the impid of the response below.
        unit.auctionId = "a1"
        unit.handlePOSTResponse(JSONObject("""{"bidid":"b","seatbid":[{"seat":"s","bid":[
            {"impid":"a1","price":4.5,"adm":"<ad/>"}]}]}"""))
        assertEquals(4.5, unit.cpm, 1e-9)
        assertEquals("<ad/>", unit.adMarkup)
        assertTrue(unit.isAdCached)
        assertEquals(0, unit.currStatus)

        // The only bid is for impression a0 while the auction is a1, so the earlier bid is cleared
        // and the status becomes 3, here without any nbr field.
        unit.handlePOSTResponse(JSONObject("""{"seatbid":[{"bid":[{"impid":"a0","price":9}]}]}"""))
        assertNull(unit.bid)
        assertEquals(3, unit.currStatus)
    }
}
