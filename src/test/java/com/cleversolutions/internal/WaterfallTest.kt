/*
 * Walks the interstitial waterfall in the order of the iEcpm list. Agents that cannot be created
 * or that get no fill are passed over, and the walk stops at the first loaded ad, leaving later
 * slots null. Each Unity provider sets its own "lvl" so the tests can check that lower levels wait
 * for higher ones.
 */
package com.cleversolutions.internal

import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.mediation.MediationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WaterfallTest {
    private fun unity(placement: String, lvl: Int) =
        """{"net":"Unity","lvl":$lvl,"GameID":"1","inter_PlacementID":"$placement"}"""

    private fun start(iEcpm: String, vararg providers: String) =
        TestApp.start("""{"providers":[${providers.joinToString()}],"iEcpm":[$iEcpm]}""")

    private fun agents() = MediationManager.getController(AdType.INTERSTITIAL).waterfall.getAgents()

    private fun load(): Boolean {
        CAS.loadAd(AdType.INTERSTITIAL)
        return TestApp.idleUntil { CAS.isAdReady(AdType.INTERSTITIAL) }
    }

    @Test
    fun walksByEcpmWithErrorAgentsAndStopsAtTheLoadedAd() {
        start(
            "9, 8, 7, 6, 5",
            """{"net":"Missing"}""",
            """{"net":"Unity","GameID":"1"}""",
            unity("a", 1), unity("b", 1), """{"net":"AppLovin","SDK_KEY":"k","inter_zoneID":"z"}"""
        )
        assertTrue(load())
        val agents = agents()
        // An unknown network name is expected to leave status 5.
        assertEquals(5, agents[0]!!.currStatus)
        // A required key that is missing fails the agent's creation
        assertEquals(6, agents[1]!!.currStatus)
        assertTrue(agents[2]!!.isAdCached())
        assertNull(agents[3])
        assertNull(agents[4])
        assertEquals(listOf("shown", "reward", "closed"), TestApp.show(AdType.INTERSTITIAL))
    }

    @Test
    fun noFillMovesOnAndLowerLevelsWaitForTheHigher() {
        start("9, 8, 7", unity("", 3), unity("b", 2), unity("c", 1))
        assertTrue(load())
        val agents = agents()
        // The empty placement gives a no-fill, status 3, as in MoPubTest.
        assertEquals(3, agents[0]!!.currStatus)
        assertTrue(agents[1]!!.isAdCached())
        assertNull(agents[2])
    }

    @Test
    fun aClosedAgentIsFreedForTheNextLoad() {
        start("5", unity("a", 1))
        assertTrue(load())
        val shown = agents()[0]!!
        TestApp.show(AdType.INTERSTITIAL)
        // Closing the ad puts a fresh agent at status 0 in its slot, so the next load can run.
        assertNotSame(shown, agents()[0])
        assertEquals(0, agents()[0]!!.currStatus)
        assertTrue(load())
    }
}
