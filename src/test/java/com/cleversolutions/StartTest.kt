/*
 * Runs the SDK end to end under Robolectric. It loads and shows every ad type from the example
 * settings file, checks the timed banner refresh with its pause flag, and checks that waterfall
 * and bidding log lines reach an app logger. The main looper is advanced by hand, through TestApp
 * or the looper shadow, so callbacks arrive only when it is idled.
 */
package com.cleversolutions

import android.os.Looper
import android.view.ViewGroup
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.internal.mediation.MediationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appLoadsAndShowsEachAdTypeWithTheExampleSettings() {
        TestApp.start(File("examples/settings.json").readText())
        assertTrue(TestApp.loadAll())
        val callback = RecordingCallback()
        // The banner is returned as a view, and idling delivers its shown event.
        val bannerView = CAS.showAd(AdType.BANNER, callback) as ViewGroup
        TestApp.idle()
        assertEquals(listOf("shown"), callback.events)
        assertEquals(1, bannerView.childCount)
        assertEquals(listOf("shown", "closed"), TestApp.show(AdType.INTERSTITIAL))
        assertEquals(listOf("shown", "reward", "closed"), TestApp.show(AdType.REWARDED))
        // The earlier show used up the interstitial, so a second show without a new load fails
        // with No Fill.
        assertEquals(listOf("failed: No Fill"), TestApp.show(AdType.INTERSTITIAL))
    }

    @Test
    fun shownBannerIsRefreshedAfterItsIntervalUnlessPaused() {
        TestApp.start(
            """{"providers":[{"net":"Unity","GameID":"1","banner_PlacementID":"b"}],"bEcpm":[1],"bannerRefresh":10}"""
        )
        CAS.loadAd(AdType.BANNER)
        assertTrue(TestApp.idleUntil { CAS.isAdReady(AdType.BANNER) })
        val callback = RecordingCallback()
        val bannerView = CAS.showAd(AdType.BANNER, callback) as ViewGroup
        val first = bannerView.getChildAt(0)
        // The first waterfall agent is the one displaying the banner, and its pause flag is
        // toggled directly.
        val agent = MediationManager.getController(AdType.BANNER).waterfall.getAgents()[0] as MediationBannerAgent

        agent.isRefreshTimerPause = true
        // Eleven seconds, past the interval, with the timer paused give no second shown event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(listOf("shown"), callback.events)

        agent.isRefreshTimerPause = false
        // Unpaused, another interval brings a second shown event and a new child view in place of
        // the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(TestApp.idleUntil { callback.events.size == 2 })
        assertEquals(1, bannerView.childCount)
        assertNotSame(first, bannerView.getChildAt(0))
    }

    @Test
    fun appLoggerReceivesWaterfallAndBiddingLinesWithDebugModeOff() {
        val lines = Collections.synchronizedList(ArrayList<String>())
        // Debug mode is off, to show that the app logger does not depend on it.
        CAS.settings.debugMode = false
        CAS.setDebugLogger { line -> lines += line }
        try {
            // Unity answers no fill for its empty placement, the Audience Network bid fails: no network here
            TestApp.start("""{"providers":[{"net":"Facebook","appId":"1","inter_rtb":"p"},
                {"net":"Unity","GameID":"1","inter_PlacementID":""}],"iEcpm":[0,2],"userIP":"10.0.0.2"}""")
            CAS.loadAd(AdType.INTERSTITIAL)
            assertTrue(TestApp.idleUntil {
                lines.any { "Waterfall | [Unity] Failed to load" in it } && lines.any { "Bidding | [Facebook] Bid failed" in it }
            })
        } finally {
            // Removes the logger so later tests do not add to this list.
            CAS.setDebugLogger(null)
        }
    }
}
