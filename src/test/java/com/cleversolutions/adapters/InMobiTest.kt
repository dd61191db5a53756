/*
 * Checks the InMobi adapter in three cases: load and show for each ad type, a preloaded
 * interstitial bid priced from AdMetaInfo that beats the Unity waterfall, and a disposed banner
 * agent that no longer reports loads. AdMetaInfo.bidPrice is set before start to steer the bid and
 * is reset to 1.0 after each test.
 */
package com.cleversolutions.adapters

import android.widget.FrameLayout
import com.cleversolutions.TestApp
import com.cleversolutions.adapters.inmobi.InMobiBannerAgent
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.mediation.MediationManager
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiBanner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InMobiTest {
    @After
    fun restore() {
        AdMetaInfo.bidPrice = 1.0
    }

    @Test
    fun loadsAndShowsEachAdType() {
        TestApp.start(TestApp.oneNetwork("""{"net":"InMobi","AccountID":"a","banner_PlacementID":1,"inter_PlacementID":2,"reward_PlacementID":3}"""))
        assertTrue(TestApp.loadAll())
        assertEquals(listOf("shown"), TestApp.show(AdType.BANNER))
        // InMobi's interstitial reports a reward event as well.
        assertEquals(listOf("shown", "reward", "closed"), TestApp.show(AdType.INTERSTITIAL))
        assertEquals(listOf("shown", "reward", "closed"), TestApp.show(AdType.REWARDED))
    }

    @Test
    fun preloadBidIsPricedFromMetaInfoAndShown() {
        AdMetaInfo.bidPrice = 3.5
        // inter_rtb 7 is InMobi's bidding entry, and Unity at iEcpm 2 is the waterfall.
        TestApp.start("""{"providers":[{"net":"InMobi","AccountID":"a","inter_rtb":7},
            {"net":"Unity","GameID":"1","inter_PlacementID":"i"}],"iEcpm":[0,2],"userIP":"10.0.0.2"}""")
        CAS.loadAd(AdType.INTERSTITIAL)
        assertTrue(TestApp.idleUntil { CAS.isAdReady(AdType.INTERSTITIAL) })
        val bidding = MediationManager.getController(AdType.INTERSTITIAL).bidding
        assertEquals("InMobi interstitial bidding units", 1, bidding.bidItems.size)
        val unit = bidding.bidItems[0]
        // bidPrice 3.5 is used as the cpm unchanged.
        assertEquals(3.5, unit.cpm, 1e-9)
        // The InMobi bid beats the waterfall's 2 and is the one shown
        assertEquals(unit, bidding.currentUnit)
        assertEquals(listOf("shown", "reward", "closed"), TestApp.show(AdType.INTERSTITIAL))
        // Showing takes the bid, so no current unit is left.
        assertNull(bidding.currentUnit)
    }

    @Test
    fun disposedBannerAgentHearsNoMoreFromItsBanner() {
        val activity = TestApp.start(TestApp.oneNetwork("""{"net":"InMobi","AccountID":"a","banner_PlacementID":1}"""))
        // Built directly, outside any controller, so only the listener set by recordLoads hears
        // it.
        val agent = InMobiBannerAgent(1, null)
        val loads = TestApp.recordLoads(agent)
        agent.requestAd()
        TestApp.idle()
        val banner = (agent.view as FrameLayout).getChildAt(0) as InMobiBanner
        agent.disposeAd()
        // Loading the banner again after dispose must not reach the recorded listener, so the
        // count stays at the first load.
        banner.load(activity)
        TestApp.idle()
        assertEquals(1, loads.size)
    }
}
