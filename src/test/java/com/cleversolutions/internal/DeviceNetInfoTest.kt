/*
 * Tests DeviceNetInfo's OpenRTB helpers and its device and app facts. They cover picking an
 * auction's bid from a response, filling auction macros, dropping a limited advertising id, and
 * applying app settings and targeting. The shared response has a higher-priced bid in another
 * seat, which shows the bid is picked by impid, not price.
 */
package com.cleversolutions.internal

import android.content.Context
import android.location.Location
import com.cleversolutions.TestApp
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.t.DeviceNetInfo
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DeviceNetInfoTest {
    private val response = JSONObject(
        """{"bidid":"B1","seatbid":[
          {"seat":"s0","bid":[{"impid":"other","price":9.0}]},
          {"seat":"s1","bid":[{"impid":"x","price":0.5},{"impid":"a1","price":2.5,"adid":"ad7","adm":"<ad/>"}]}]}"""
    )

    /**
     * Targeting and the advertising id info are static, so each test restores them.
     */
    @After
    fun reset() {
        CAS.targetingOptions.age = 0
        CAS.targetingOptions.gender = 0
        CAS.targetingOptions.location = null
        AdvertisingIdClient.info = null
    }

    @Test
    fun dropsTheCachedAdvertisingIdOnceAdTrackingIsLimited() {
        val activity = TestApp.start("{}")
        AnalyticsConfig.instance.prefs()!!.edit().putString("advID", "cached").commit()
        AdvertisingIdClient.info = AdvertisingIdClient.Info("id1", true)
        // loadAdvertisingId is private, so it is called by reflection on the DeviceNetInfo object.
        DeviceNetInfo::class.java.getDeclaredMethod("loadAdvertisingId", Context::class.java)
            .apply { isAccessible = true }.invoke(DeviceNetInfo, activity)
        assertEquals("", DeviceNetInfo.advertisingId)
        assertEquals("", AnalyticsConfig.instance.getValue("advID"))
    }

    @Test
    fun parsesTheBidOfTheAuction() {
        val bid = DeviceNetInfo.parseBidResponse(response, "a1")!!
        // The s0 bid at 9.0 is skipped for its impid, and currency falls back to USD because the
        // response has no cur.
        assertEquals(2.5, bid.price, 0.0)
        assertEquals("s1", bid.seatId)
        assertEquals("B1", bid.bidId)
        assertEquals("USD", bid.currency)
        assertEquals("<ad/>", bid.adm)
        assertNull(DeviceNetInfo.parseBidResponse(response, "missing"))
        assertNull(DeviceNetInfo.parseBidResponse(JSONObject("{}"), "a1"))
    }

    @Test
    fun replacesAuctionMacros() {
        val bid = DeviceNetInfo.parseBidResponse(response, "a1")!!
        val url = "https://n/\${AUCTION_ID}/\${AUCTION_BID_ID}/\${AUCTION_SEAT_ID}/\${AUCTION_AD_ID}/" +
                "\${AUCTION_CURRENCY}?p=\${AUCTION_PRICE}&mbr=\${AUCTION_MBR}&loss=\${AUCTION_LOSS}"
        // PRICE and LOSS come from the arguments, and MBR is that price over the bid's, 1.25 / 2.5
        // = 0.5. The other macros come from the auction id and the parsed bid.
        assertEquals(
            "https://n/a1/B1/s1/ad7/USD?p=1.25&mbr=0.5&loss=102",
            DeviceNetInfo.replaceAuctionMacros(url, 1.25, 102, bid)
        )
    }

    @Test
    fun appliesTheAppFactsAndTargeting() {
        TestApp.start(
            """{"appName":"Game","appCategories":"IAB9, IAB1","blockedAdCategories":"","userIP":"10.1.2.3"}"""
        )
        assertEquals("Game", DeviceNetInfo.appName)
        assertEquals("10.1.2.3", DeviceNetInfo.userIp)
        // The comma list is trimmed into a JSON fragment that ends in a comma, while an empty list
        // gives an empty string.
        assertEquals("\"cat\":[\"IAB9\",\"IAB1\"],", DeviceNetInfo.appCategories)
        assertEquals("", DeviceNetInfo.blockedCategories)

        CAS.targetingOptions.age = 20
        CAS.targetingOptions.gender = 2
        val targeting = DeviceNetInfo.getTargetingJson()
        // yob is the current year minus the age.
        assertEquals(Calendar.getInstance()[Calendar.YEAR] - 20, targeting.getInt("yob"))
        assertEquals("F", targeting.getString("gender"))
        // With no location the object is empty.
        assertEquals(0, DeviceNetInfo.getLocation2().length())
        CAS.targetingOptions.location = Location("gps").apply { latitude = 1.5; longitude = 2.5 }
        assertEquals(1.5, DeviceNetInfo.getLocation2().getDouble("lat"), 0.0)
    }
}
