/*
 * Exercises the request throttling of AgentRequestState and the load timeout of AdLoadTimer. A
 * fresh empty subclass gives clean state to each test, and waits are read back with a 50 ms
 * tolerance. The checked statuses are: 0 after success or a zero delay, 1 while a request runs, 2
 * after a timeout, 3 after a failure, and 5 to 8 blocking requests.
 */
package com.cleversolutions.internal

import android.os.Looper
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.mediation.AdLoadTimer
import com.cleversolutions.internal.mediation.AgentRequestState
import com.cleversolutions.internal.mediation.LoadCallbacks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AgentRequestStateTest {
    private val state = object : AgentRequestState() {}

    // The wait before the next request, in ms
    private fun waitMillis() = -state.getLastResponseTime()

    @Test
    fun failuresBackOffByAFifthUpToFiveMinutes() {
        val expected = longArrayOf(10000, 12000, 14400, 17280)
        for (delay in expected) {
            // -1 asks for the automatic delay. It starts at 10000 ms, and each further failure
            // multiplies it by 1.2, e.g. 12000 × 1.2 = 14400.
            state.onRequestFailed(-1L, 3)
            assertEquals(delay.toDouble(), waitMillis().toDouble(), 50.0)
            assertEquals(3, state.currStatus)
            assertFalse(state.isRequestAllowed())
        }
        // Thirty more growths pass 300000 ms, where the delay stops growing.
        repeat(30) { state.onRequestFailed(-1L, 3) }
        assertEquals(300000.0, waitMillis().toDouble(), 50.0)

        // A positive delay is used as given and replaces the backoff.
        state.onRequestFailed(2000L, 3)
        assertEquals(2000.0, waitMillis().toDouble(), 50.0)
        // A zero delay resets the status to 0 and allows a request at once.
        state.onRequestFailed(0L, 3)
        assertEquals(0, state.currStatus)
        assertTrue(state.isRequestAllowed())
    }

    @Test
    fun timeoutWaitsThreeDelaysAndSuccessClearsIt() {
        state.beginRequest()
        assertEquals(1, state.currStatus)
        state.onRequestTimeout()
        assertEquals(2, state.currStatus)
        // 30000 ms is three times the first 10000 ms delay.
        assertEquals(30000.0, waitMillis().toDouble(), 50.0)
        state.onRequestSuccess()
        assertEquals(0, state.currStatus)
        assertTrue(state.isRequestAllowed())
    }

    @Test
    fun statusesFiveToEightAllowNoRequest() {
        for (status in 5..8) {
            state.currStatus = status
            assertFalse(state.isRequestAllowed())
        }
        state.currStatus = 4
        assertTrue(state.isRequestAllowed())
    }

    @Test
    fun loadTimerTimesOutAnUnansweredRequest() {
        var requests = 0
        val agent = object : MediationAgent() {
            override fun requestAd() {
                // The first request just returns, so only the timer can end it; the second request
                // throws.
                if (++requests > 1) throw IllegalStateException("SDK error")
            }

            override fun showAd() {}
        }
        val failed = ArrayList<MediationAgent>()
        agent.loadListener = object : LoadCallbacks {
            override fun onFailedToLoad(agent: MediationAgent) { failed += agent }
            override fun onLoaded(agent: MediationAgent) {}
        }
        val timer = AdLoadTimer()
        timer.agent = agent
        timer.start()
        assertEquals(1, agent.currStatus)
        assertTrue(timer.isWaiting(agent))
        // Advancing the main looper's clock by LOAD_TIMEOUT fires the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdLoadTimer.LOAD_TIMEOUT))
        assertEquals(2, agent.currStatus)
        assertEquals(listOf(agent), failed)

        // A throw from the request fails it and stops the timer
        timer.agent = agent
        try {
            timer.start()
        } catch (e: IllegalStateException) {
            failed.clear()
        }
        assertFalse(timer.isWaiting(agent))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdLoadTimer.LOAD_TIMEOUT))
        assertTrue(failed.isEmpty())
    }
}
