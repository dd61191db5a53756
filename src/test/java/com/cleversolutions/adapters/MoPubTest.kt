/*
 * Checks the MoPub adapter under Robolectric in two ways: every ad type loads and shows with the
 * usual event lists, and a MoPub no-fill passes the interstitial waterfall on to Unity.
 */
package com.cleversolutions.adapters

import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.mediation.MediationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoPubTest {
    @Test
    fun loadsAndShowsEachAdType() {
        TestApp.start(TestApp.oneNetwork("""{"net":"MoPub","banner_Id":"b","inter_Id":"i","reward_Id":"r"}"""))
        assertTrue(TestApp.loadAll())
        assertEquals(listOf("shown"), TestApp.show(AdType.BANNER))
        assertEquals(listOf("shown", "closed"), TestApp.show(AdType.INTERSTITIAL))
        assertEquals(listOf("shown", "reward", "closed"), TestApp.show(AdType.REWARDED))
    }

    @Test
    fun noFillMovesWaterfallToNextNetwork() {
        // MoPub has the higher eCPM but an empty placement: its answer is no-fill
        TestApp.start("""{"providers":[{"net":"MoPub","banner_Id":"b","inter_Id":""},
            {"net":"Unity","GameID":"1","inter_PlacementID":"i"}],"iEcpm":[3,2],"userIP":"10.0.0.2"}""")
        CAS.loadAd(AdType.INTERSTITIAL)
        assertTrue(TestApp.idleUntil { CAS.isAdReady(AdType.INTERSTITIAL) })
        // The agent list keeps waterfall order, so index 0 is MoPub.
        val agents = MediationManager.getController(AdType.INTERSTITIAL).waterfall.getAgents()
        assertEquals(listOf("MoPub", "Unity"), agents.map { it!!.network })
        // Status 3 is the state AgentRequestStateTest sees after a failed request; here it comes
        // from MoPub's no-fill.
        assertEquals(3, agents[0]!!.currStatus)
        // Unity's interstitial is the one shown
        assertEquals(listOf("shown", "reward", "closed"), TestApp.show(AdType.INTERSTITIAL))
    }
}
