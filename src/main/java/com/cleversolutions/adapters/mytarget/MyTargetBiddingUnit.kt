/*
 * Builds a bid request for one ad slot in the OpenRTB field layout, posts it to a bid endpoint,
 * and uses the returned bid's id as the ad markup. bid() checks for an IPv4 address, assigns a
 * fresh auction id, then writes the impression, app, device and user sections into one JSON
 * string. The reply arrives in handlePOSTResponse, which reports success only when the bid has an
 * id. After a win, sendWinNotice stores a billing URL that postWinNotice later sends once on an IO
 * thread. initAgent picks the display agent from the same type codes (1, 2 and 4) that bid()
 * accepts.
 */
package com.cleversolutions.adapters.mytarget

import android.content.Context

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler

import java.util.Locale
import java.util.UUID

import org.json.JSONObject

/**
 * tagId is written into each request and handed to every agent; adSize is read only for type 1.
 */
class MyTargetBiddingUnit(
    type: Int,
    data: MediationInfo,
    private val tagId: Int,
    private val adSize: AdSize?,
    private val adapter: MyTargetAdapter
) : BiddingUnit(type, data, true) {

    /**
     * Billing URL for the won bid. It is cleared at the start of each bid() and again when
     * postWinNotice hands it off, so each win is posted at most once.
     */
    private var winNoticeUrl: String? = null

    override fun bid(
        context: Context,
        testMode: Int,
        adSettings: AdsSettings,
        floor: String
    ) {
        // With no IPv4 address the request stops here, before the auction id or the stored URL
        // changes.
        if (getIpV4().isEmpty()) {
            onBidRequestFailed("Ip Address can not be null -- GDPR Consent opt-out may cause this")
            return
        } else {
            winNoticeUrl = null
        }

        // A new random id for each call; it is reused as the request id, the impression id and the
        // video companion id.
        val auctionID = UUID.randomUUID().toString()
        setAuctionId(auctionID)

        val packageName = context.packageName
        val carrier = getNetworkOperatorName(context)
        val netConT = getNetworkConnectId(context)
        val deviceScreen = getScreenSizePxl(context)
        // The targeting object gets the advertising id and the buyer uid added, then is embedded
        // unchanged under "user".
        val userTarget = getUserTargeting().put("id", getAdvertId()).put(
            "ext",
            JSONObject().put("buyeruid", adapter.getBuyerUid())
        )
        // The JSON is assembled by hand. Each fragment ends with the comma for the field that
        // follows, so the order of the appends below matters.
        val doctext = StringBuilder(2048)
        doctext.append("{\"id\":\"")
        doctext.append(getAuctionId())
        doctext.append("\",")
        doctext.append("\"imp\":[{")
        doctext.append("\"id\":\"")
        doctext.append(getAuctionId())
        doctext.append("\",")
        doctext.append("\"bidfloor\":")
        // floor is inserted raw as a JSON number, so the caller must pass a numeric string.
        doctext.append(floor)
        doctext.append(",")
        doctext.append("\"bidfloorcur\":\"USD\",")
        doctext.append("\"tagid\":\"")
        doctext.append(tagId)
        doctext.append("\",")

        when (getType()) {
            // Banner
            1 -> {
                // A banner needs a size; a null adSize ends the call with a failure and nothing is
                // posted.
                val h = adSize?.height ?: return onBidRequestFailed("NOT SUPPORTED AD FORMAT")
                // Height snaps down to the nearest fixed slot. For example, 100 fails 100 > 249
                // and passes 100 > 89, giving 728x90; 250 gives 300x250; 49 fails.
                when {
                    h > 249 -> doctext.append("\"banner\": {\"h\":250,\"w\":300},")
                    h > 89 -> doctext.append("\"banner\": {\"h\":90,\"w\":728},")
                    h > 49 -> doctext.append("\"banner\": {\"h\":50,\"w\":320},")
                    else -> return onBidRequestFailed("NOT SUPPORTED AD FORMAT")
                }
            }
            // Interstitial
            2 -> doctext.append("\"banner\": {\"pos\":7}, \"instl\":1,")
            // Video
            4 -> {
                // The video player size is the device screen in pixels, and one 240x400 companion
                // is requested.
                doctext.append("\"video\":{")
                doctext.append("\"mimes\":[\"video/mp4\"],")
                doctext.append("\"minduration\":0,")
                doctext.append("\"maxduration\":60,")
                doctext.append("\"protocols\":[3,4],")
                doctext.append("\"w\":")
                doctext.append(deviceScreen.x)
                doctext.append(",")
                doctext.append("\"h\":")
                doctext.append(deviceScreen.y)
                doctext.append(",")
                doctext.append("\"skip\":0,")
                doctext.append("\"pos\":7,")
                doctext.append("\"companionad\":[{")
                doctext.append("\"id\":\"")
                doctext.append(getAuctionId())
                doctext.append("\",")
                doctext.append("\"w\":240,")
                doctext.append("\"h\":400,")
                doctext.append("\"btype\":[4],")
                doctext.append("\"pos\":4")
                doctext.append("}]},")
            }
            else -> return onBidRequestFailed("NOT SUPPORTED AD FORMAT")
        }

        // Closes the impression; every type branch above leaves a trailing comma before this
        // field.
        doctext.append("\"secure\":0")
        doctext.append("}],")
        doctext.append("\"app\":{")
        doctext.append("\"id\":\"")
        doctext.append(adapter.getAppID())
        doctext.append("\",")
        doctext.append("\"name\":\"")
        doctext.append(getAppName())
        doctext.append("\",")
        doctext.append("\"bundle\":\"")
        doctext.append(packageName)
        doctext.append("\",")
        // The category text is appended as-is with no comma added here, so any non-empty result
        // must end with its own comma.
        doctext.append(getAppCategories())
        doctext.append("\"storeurl\":\"https://play.google.com/store/apps/details?id=")
        doctext.append(packageName)
        doctext.append("\",")
        doctext.append("\"ver\":\"")
        doctext.append(getAppVersion())
        doctext.append("\"")
        doctext.append("},")
        doctext.append("\"device\":{")
        doctext.append("\"ua\":\"")
        doctext.append(getDeviceUserAgent())
        doctext.append("\",")
        doctext.append("\"geo\":")
        doctext.append(getDeviceGEO())
        doctext.append(",")
        doctext.append("\"lmt\":0,")
        doctext.append("\"ip\":\"")
        doctext.append(getIpV4())
        doctext.append("\",")
        doctext.append("\"ifa\":\"")
        doctext.append(getAdvertId())
        doctext.append("\",")
        doctext.append("\"carrier\":\"")
        doctext.append(carrier)
        doctext.append("\",")
        doctext.append("\"make\":\"")
        doctext.append(getDeviceMake())
        doctext.append("\",")
        doctext.append("\"model\":\"")
        doctext.append(getDeviceModel())
        doctext.append("\",")
        doctext.append("\"os\":\"Android\",")
        doctext.append("\"osv\":\"")
        doctext.append(getOsVersion())
        doctext.append("\",")
        doctext.append("\"w\":")
        doctext.append(deviceScreen.x)
        doctext.append(",")
        doctext.append("\"h\":")
        doctext.append(deviceScreen.y)
        doctext.append(",")
        doctext.append("\"language\":\"")
        doctext.append(Locale.getDefault().toString())
        doctext.append("\",")
        doctext.append("\"devicetype\":")
        doctext.append(getDeviceType())
        doctext.append(",")
        doctext.append("\"connectiontype\":")
        doctext.append(netConT)
        doctext.append("},")
        doctext.append("\"user\":")
        doctext.append(userTarget)
        doctext.append(",")
        doctext.append("\"at\":2,")
        // Same rule as the app categories: appended raw, so it must carry its own trailing comma.
        doctext.append(getBlockedAdCategories())
        doctext.append("\"ext\":{\"pid\": ")
        doctext.append(adapter.getPid())
        doctext.append("},")
        doctext.append("\"cur\":[\"USD\"],")
        doctext.append("\"tmax\":")
        doctext.append(2000)
        doctext.append(",")
        doctext.append("\"test\":")
        doctext.append(testMode)
        doctext.append("}")

        val bidUrl = "https://ad.mail.ru/api/bid"
        // Nothing is returned here; the reply is delivered later to handlePOSTResponse.
        processPOSTRequest(bidUrl, doctext.toString())
    }

    override fun handlePOSTResponse(response: JSONObject) {
        // The base handling runs before getBid() is read below.
        super.handlePOSTResponse(response)
        val bidId = getBid()?.id
        // A null or empty id counts as no bid and is reported as code 204 with the full response
        // attached.
        if (bidId.isNullOrEmpty()) {
            onBidRequestFailed(
                BiddingError(204, "Bid ID is empty", response), null, -1L
            )
        } else {
            onRequestSuccess()
        }
    }

    override fun getAdMarkup(): String? {
        // The markup is the bid id, or null when no bid is held.
        return getBid()?.id
    }

    override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        // The billing URL is built from the winning price before the base notice runs, and it
        // stays stored until postWinNotice.
        winNoticeUrl = getBid()?.createBillingUrl(price)
        super.sendWinNotice(price, listener)
    }

    fun postWinNotice() {
        // The URL is copied to a local and cleared before posting, so a second call does nothing.
        val url = winNoticeUrl
        if (url != null) {
            winNoticeUrl = null
            CASHandler.postIO(WinNoticeTask(url, this))
        }
    }

    /**
     * Any other type throws, matching bid(), which fails for every type except 1, 2 and 4.
     */
    override fun initAgent(): MediationAgent = when (getType()) {
        1 -> BannerAgent(tagId, this)
        2 -> InterstitialAgent(tagId, this)
        4 -> VideoAgent(tagId, this)
        else -> throw NotImplementedError()
    }

    companion object {
        /**
         * Static entry point that forwards to the unit's processGETRequest.
         */
        fun processGetRequest(unit: MyTargetBiddingUnit, url: String, listener: BiddingResponseListener?) {
            unit.processGETRequest(url, listener)
        }
    }
}
