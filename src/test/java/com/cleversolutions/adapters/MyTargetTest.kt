/*
 * Drives the MyTarget bidding unit with hand-made OpenRTB answers and checks that a won bid loads,
 * shows and then bills. A local HttpServer records each request URI in a queue. feedBid's burl
 * points at that server, so loadShowAndBill can read back the cleared price. Every eCPM in the
 * config is 0, which leaves bidding as the only source of ads.
 */
package com.cleversolutions.adapters

import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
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
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MyTargetTest {
    private val received = LinkedBlockingQueue<String>()
    /**
     * Port 0 lets the OS pick a free port, and burl reads it back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun setUp() {
        server.createContext("/") {
            received += it.requestURI.toString()
            // -1 sends no body, and close then ends the exchange so the unit's request completes.
            it.sendResponseHeaders(200, -1)
            it.close()
        }
        server.start()
        TestApp.start(
            """{"providers":[{"net":"MyTarget","appId":"7","pid":"9","banner_slot":1,"inter_slot":2,"reward_slot":3}],
            "bEcpm":[0],"iEcpm":[0],"rEcpm":[0],"userIP":"10.0.0.2"}"""
        )
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * single() throws unless the controller holds exactly one bid unit, as expected from the one
     * MyTarget provider.
     */
    private fun unit(type: AdType): BiddingUnit = MediationManager.getController(type).bidding.bidItems.single()

    // A made-up OpenRTB answer to the unit's bid request
    private fun feedBid(type: AdType, bidId: String, price: Double) {
        val unit = unit(type)
        // The answer's impid must equal this auction id for the bid to be picked, as
        // DeviceNetInfoTest shows.
        unit.auctionId = "a1"
        val burl = "http://127.0.0.1:${server.address.port}/$type?p=\${AUCTION_PRICE}"
        unit.handlePOSTResponse(JSONObject(
            """{"id":"r1","cur":"USD","seatbid":[{"seat":"s","bid":[
            {"id":"$bidId","impid":"a1","price":$price,"burl":"$burl"}]}]}"""
        ))
    }

    private fun loadShowAndBill(type: AdType, price: Double, clearing: String, events: List<String>) {
        feedBid(type, "bid-$type", price)
        CAS.loadAd(type)
        assertTrue(TestApp.idleUntil(5000) { CAS.isAdReady(type) })
        // Nothing is billed before the ad is shown.
        assertTrue(received.isEmpty())
        assertEquals(events, TestApp.show(type))
        // poll waits up to 5 s because the notice arrives on the server's own thread; 3.0 clears
        // at 2.4, 1.0 at 0.8 and 5.0 at "4".
        assertEquals("/$type?p=$clearing", received.poll(5, TimeUnit.SECONDS))
    }

    // No waterfall and one bid: the billing notice carries 80 % of the bid's price
    @Test
    fun winningBidLoadsShowsAndBillsEachAdType() {
        loadShowAndBill(AdType.INTERSTITIAL, 3.0, "2.4", listOf("shown", "closed"))
        loadShowAndBill(AdType.BANNER, 1.0, "0.8", listOf("shown"))
        loadShowAndBill(AdType.REWARDED, 5.0, "4", listOf("shown", "reward", "closed"))
    }

    @Test
    fun bidWithoutIdGivesNoAd() {
        feedBid(AdType.INTERSTITIAL, "", 3.0)
        assertFalse(unit(AdType.INTERSTITIAL).isAdCached)
        assertEquals(3, unit(AdType.INTERSTITIAL).currStatus)
        assertFalse(CAS.isAdReady(AdType.INTERSTITIAL))
    }
}
