package com.cleversolutions.adapters

import com.cleversolutions.TestApp
import com.cleversolutions.adapters.kidoz.KidozInterstitialAgent
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.mediation.LoadCallbacks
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
        val loads = ArrayList<MediationAgent>()
        val agent = KidozInterstitialAgent(KidozInterstitial.AD_TYPE.INTERSTITIAL)
        agent.loadListener = object : LoadCallbacks {
            override fun onLoaded(agent: MediationAgent) { loads += agent }
            override fun onFailedToLoad(agent: MediationAgent) {}
        }
        agent.requestAd()
        agent.requestAd()
        TestApp.idle()
        assertEquals(2, loads.size)
    }
}
