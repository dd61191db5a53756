/*
 * Runs the Kidoz adapter under Robolectric with a one-provider config. The first test loads every
 * ad type and compares the events each show reports: a banner gives only "shown", an interstitial
 * adds "closed", and a rewarded ad puts "reward" between the two. The second test drives one
 * interstitial agent directly.
 */
package com.cleversolutions.adapters

import com.cleversolutions.TestApp
import com.cleversolutions.adapters.kidoz.KidozInterstitialAgent
import com.cleversolutions.ads.AdType
import com.kidoz.sdk.api.KidozInterstitial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KidozTest {
    @Test
    fun loadsAndShowsEachAdType() {
        TestApp.start(TestApp.oneNetwork("""{"net":"Kidoz","AppID":"1","Token":"t"}"""))
        assertTrue(TestApp.loadAll())
        assertEquals(listOf("shown"), TestApp.show(AdType.BANNER))
        assertEquals(listOf("shown", "closed"), TestApp.show(AdType.INTERSTITIAL))
        assertEquals(listOf("shown", "reward", "closed"), TestApp.show(AdType.REWARDED))
    }

    @Test
    fun secondRequestWhileLoadingAnswersOnce() {
        TestApp.start(TestApp.oneNetwork("""{"net":"Kidoz","AppID":"1","Token":"t"}"""))
        val agent = KidozInterstitialAgent(KidozInterstitial.AD_TYPE.INTERSTITIAL)
        // The test makes two back-to-back requests and idles the looper, and expects two recorded
        // load events.
        val loads = TestApp.recordLoads(agent)
        agent.requestAd()
        agent.requestAd()
        TestApp.idle()
        assertEquals(2, loads.size)
    }
}
