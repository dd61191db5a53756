/*
 * Runs an interstitial auction between two OpenRTB bidders, AdColony and Audience Network, with a
 * Unity agent in the waterfall. A local HttpServer records every notice URL, and an analytics
 * handler logs each event as "name bid net". bid() injects a bid answer into a unit, and load()
 * idles until an ad is ready and two notices have arrived. Win notices carry the clearing price;
 * loss notices carry a reason code and the price to beat.
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.internal.mediation.MediationManager
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class BiddingTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * The list is synchronized because the server's handler thread adds to it while the test
     * thread reads.
     */
    private val notices = Collections.synchronizedList(ArrayList<String>())
    private val events = ArrayList<String>()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        server.createContext("/") {
            notices += it.requestURI.toString()
            it.sendResponseHeaders(204, -1)
            it.close()
        }
        server.start()
        // The handler is static state, so tearDown clears it for the next test.
        CASAnalytics.handler = CASAnalytics.Handler { name, content ->
            events += "$name ${content.getInt("bid")} ${content.getString("net")}"
        }
    }

    @After
    fun tearDown() {
        server.stop(0)
        CASAnalytics.handler = null
    }

    // AdColony and Audience Network bid through OpenRTB, Unity is in the waterfall
    private fun start(unityEcpm: Int, collectLvl: Int) {
        // iEcpm follows provider order, so only Unity gets a nonzero eCPM. The tests see events
        // with collectLvl 4 and none with 0.
        activity = TestApp.start(
            """{"providers":[
              {"net":"AdColony","appId":"app1","sspId":"ssp1","inter_rtb":"zone1"},
              {"net":"Facebook","appId":"fb1","platformId":"p1","inter_rtb":"place1"},
              {"net":"Unity","GameID":"1","inter_PlacementID":"video"}],
              "iEcpm":[0, 0, $unityEcpm],"collectLvl":$collectLvl,"userIP":"10.0.0.2"}"""
        )
    }

    // Feeds the unit of the network a bid, as its OpenRTB endpoint would answer
    private fun bid(net: String, price: Double) {
        val host = "http://127.0.0.1:${server.address.port}"
        val unit = MediationManager.getController(AdType.INTERSTITIAL).bidding.bidItems.first { it.network == net }
        // The impid below repeats this auction id, which is how the unit finds its bid.
        unit.auctionId = "auction-$net"
        unit.handlePOSTResponse(JSONObject(mapOf("seatbid" to listOf(mapOf("bid" to listOf(mapOf(
            "impid" to "auction-$net", "price" to price, "adm" to "markup",
            "nurl" to "$host/win/$net?p=\${AUCTION_PRICE}",
            "lurl" to "$host/loss/$net?r=\${AUCTION_LOSS}&p=\${AUCTION_PRICE}")))))))
    }

    private fun load(): Boolean {
        CAS.loadAd(AdType.INTERSTITIAL)
        // Two notices are awaited because each bidder gets either a win or a loss notice.
        return TestApp.idleUntil { CAS.isAdReady(AdType.INTERSTITIAL) && notices.size >= 2 }
    }

    @Test
    fun bestBidWinsAtTheSecondPriceAndOthersLoseWith102() {
        start(unityEcpm = 1, collectLvl = 4)
        bid("Facebook", 3.0)
        bid("AdColony", 5.0)
        assertTrue(load())
        // AdColony's 5 wins and pays Facebook's 3, the second price; Facebook gets reason 102 and
        // the winning 5.
        assertEquals(setOf("/win/AdColony?p=3", "/loss/Facebook?r=102&p=5"), notices.toSet())
        assertEquals(listOf("cas_bid 3 AdColony", "cas_bid 4 Facebook"), events)
        // The winner's ad is shown, Unity in the waterfall was below the bid floor
        assertFalse(MediationManager.getController(AdType.INTERSTITIAL).waterfall.getAgents()[0]!!.isAdCached())
        assertEquals(listOf("shown", "closed"), TestApp.show(AdType.INTERSTITIAL))
    }

    @Test
    fun waterfallAboveTheBidsSendsLossNotices103() {
        start(unityEcpm = 10, collectLvl = 0)
        bid("AdColony", 5.0)
        bid("Facebook", 3.0)
        assertTrue(load())
        // Unity's eCPM of 10 beats both bids, so each bidder loses with reason 103 and the price
        // 10.
        assertEquals(setOf("/loss/AdColony?r=103&p=10", "/loss/Facebook?r=103&p=10"), notices.toSet())
        assertTrue(events.isEmpty())
        assertTrue(MediationManager.getController(AdType.INTERSTITIAL).waterfall.findReadyAgent()!!.isAdCached())
    }

    @Test
    fun aSingleBidClearsAt80Percent() {
        start(unityEcpm = 0, collectLvl = 4)
        bid("AdColony", 5.0)
        CAS.loadAd(AdType.INTERSTITIAL)
        assertTrue(TestApp.idleUntil { CAS.isAdReady(AdType.INTERSTITIAL) && notices.isNotEmpty() })
        // With no second bid the clearing price is 80 % of 5, which gives 4.
        assertEquals(listOf("/win/AdColony?p=4"), notices)
    }

    @Test
    fun aWinnerThatCannotLoadItsAdLeavesNothingReady() {
        start(unityEcpm = 0, collectLvl = 4)
        bid("Facebook", 6.0)
        // Without an Activity the ad cannot load: the unit waits and nothing is ready
        activity.finish()
        CAS.loadAd(AdType.INTERSTITIAL)
        val unit = MediationManager.getController(AdType.INTERSTITIAL).bidding.bidItems.first { it.network == "Facebook" }
        assertTrue(TestApp.idleUntil { unit.currStatus == 3 })
        // The win notice goes out at 6 × 0.8 = 4.8 even though the ad never loads.
        assertEquals(listOf("/win/Facebook?p=4.8"), notices)
        assertFalse(CAS.isAdReady(AdType.INTERSTITIAL))
        // The unit ends at status 3 with requests blocked, as after a failed request in
        // AgentRequestStateTest.
        assertFalse(unit.isRequestAllowed())
    }
}
