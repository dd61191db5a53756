/*
 * Checks the AppLovin adapter: load and show for each ad type, the effect of a CCPA opt-out on
 * Audience Network data processing options, and how a MAX interstitial bid is priced. MaxAd's
 * loaded revenue and network name are set before a load to steer the price. restore puts them and
 * the CCPA status back after each test.
 */
package com.cleversolutions.adapters

import com.applovin.mediation.MaxAd
import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.mediation.MediationManager
import com.facebook.ads.internal.settings.AdInternalSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLovinTest {
    @After
    fun restore() {
        // Back to 0.001 and AppLovin, which the other tests rely on.
        MaxAd.loadedAdRevenue = 0.001
        MaxAd.loadedAdNetworkName = "AppLovin"
        CAS.settings.ccpaStatus = 0
    }

    @Test
    fun loadsAndShowsEachAdType() {
        TestApp.start(TestApp.oneNetwork("""{"net":"AppLovin","SDK_KEY":"k","banner_zoneID":"b","inter_zoneID":"i","reward_zoneID":"r"}"""))
        assertTrue(TestApp.loadAll())
        assertEquals(listOf("shown"), TestApp.show(AdType.BANNER))
        assertEquals(listOf("shown", "closed"), TestApp.show(AdType.INTERSTITIAL))
        assertEquals(listOf("shown", "reward", "closed"), TestApp.show(AdType.REWARDED))
    }

    @Test
    fun ccpaOptOutLimitsAudienceNetworkDataUse() {
        // Set before start so that initialization sees the opt-out.
        CAS.settings.ccpaStatus = 1
        TestApp.start(TestApp.oneNetwork("""{"net":"AppLovin","SDK_KEY":"k","banner_zoneID":"b","inter_zoneID":"i","reward_zoneID":"r"}"""))
        assertTrue(TestApp.loadAll())
        // The opt-out shows up as the single LDU option.
        assertEquals(listOf("LDU"), AdInternalSettings.dataProcessingOptions)
    }

    // AppLovin only bids through MAX (no interstitial eCPM); Unity is the waterfall at eCPM 2
    private fun bidMax(): com.cleversolutions.ads.bidding.BiddingUnit {
        // Each call starts the SDK again, so the second bid in a test comes from a fresh round.
        TestApp.start("""{"providers":[{"net":"AppLovin","SDK_KEY":"k","inter_rtb":"max"},
            {"net":"Unity","GameID":"1","inter_PlacementID":"i"}],"iEcpm":[0,2],"userIP":"10.0.0.2"}""")
        CAS.loadAd(AdType.INTERSTITIAL)
        assertTrue(TestApp.idleUntil { CAS.isAdReady(AdType.INTERSTITIAL) })
        return MediationManager.getController(AdType.INTERSTITIAL).bidding.bidItems.single()
    }

    @Test
    fun maxBidIsPricedFromRevenueOrNetworkEcpm() {
        MaxAd.loadedAdRevenue = 0.005
        var unit = bidMax()
        // Revenue per impression times 1000: 0.005 gives 5.0, with price accuracy 1.
        assertEquals(5.0, unit.cpm, 1e-9)
        assertEquals(1, unit.priceAccuracy)
        // The MAX ad beats the waterfall's 2 and is the one shown
        assertEquals(unit, MediationManager.getController(AdType.INTERSTITIAL).bidding.currentUnit)
        assertEquals(listOf("shown", "closed"), TestApp.show(AdType.INTERSTITIAL))

        // Unknown revenue: priced from the named network's interstitial eCPM
        MaxAd.loadedAdRevenue = -1.0
        MaxAd.loadedAdNetworkName = "Unity"
        unit = bidMax()
        // Unity's iEcpm of 2 gives 2.0; the accuracy drops to 2 and the demand source is the
        // network name.
        assertEquals(2.0, unit.lastPrice, 1e-9)
        assertEquals(2, unit.priceAccuracy)
        assertEquals("Unity", unit.demandSource)
    }
}
