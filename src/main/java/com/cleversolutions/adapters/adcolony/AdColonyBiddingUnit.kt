/*
 * Builds a bid request for one AdColony zone as hand-assembled JSON, posts it to the AdColony RTB
 * endpoint, and turns the reply into a success or a bidding error. bid() collects app, device,
 * consent and screen data, picks a video or banner impression from adSize, and passes the body to
 * processPOSTRequest. The reply reaches handlePOSTResponse, which checks getBid() after the
 * superclass has handled the response. When the bid wins, initAgent maps the unit type to a banner
 * or fullscreen agent that is given the ad markup. A failure that has an HTTP connection gets the
 * x-adc-requestid header appended to its message.
 */
package com.cleversolutions.adapters.adcolony

import android.content.Context
import android.os.Build
import android.security.NetworkSecurityPolicy
import com.adcolony.sdk.AdColony
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.Locale
import java.util.UUID

/**
 * A null adSize makes bid() request a video impression. A non-null adSize makes it request one of
 * three fixed banner slots.
 */
class AdColonyBiddingUnit(
    id: Int,
    data: MediationInfo,
    private val zoneId: String,
    private val adapter: AdColonyAdapter,
    private val adSize: AdSize?
) : BiddingUnit(id, data, true) {

    // Set only when the app forbids cleartext traffic on API 23+
    private val secure = try {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted
    } catch (e: Throwable) {
        // Any Throwable while reading the policy gives false, so the request then sends secure 0.
        false
    }

    override fun bid(context: Context, test: Int, adSettings: AdsSettings, floor: String) {
        // Without an IPv4 address the request stops here, before an auction id is created or any
        // JSON is built.
        if (getIpV4().isEmpty()) {
            onBidRequestFailed("Ip Address can not be null -- GDPR Consent opt-out may cause this")
            return
        }
        // The same random id is used as both the request id and the single impression id.
        val auctionId = UUID.randomUUID().toString()
        setAuctionId(auctionId)

        val appPackageName = context.packageName
        val carrier = getNetworkOperatorName(context)
        // Only a tagged audience of exactly 1 sets regs.coppa to 1. Every other value sends 0.
        val isCoppa = adSettings.getTaggedAudience() == 1
        val connection = getNetworkConnectId(context)
        val locale = Locale.getDefault()
        val language = locale.language
        val screenSize = getScreenSizePxl(context)
        val deviceInfo = getUserTargeting()
        val sdkVersion = AdColony.getSDKVersion()

        // The body is built only by appends in a fixed order, so each fragment must end with the
        // comma or closing brace the next fragment expects.
        val sb = StringBuilder(2048)
        // First build the JSON String with the request ID, the imp object, the app object and the device object
        sb.append("{\"id\":\"").append(getAuctionId()).append("\"").append(",")
        sb.append("\"imp\":[{")
        sb.append("\"id\":\"").append(getAuctionId()).append("\",")
        // floor is inserted unquoted as a JSON number, so it has to be a numeric string such as
        // "0.5".
        sb.append("\"bidfloor\":").append(floor).append(",")
        sb.append("\"bidfloorcur\":\"USD\",")

        // A null height here means no adSize was given, which selects the video branch.
        val adHeight = adSize?.getHeight()
        // Next add the banner/video objects based on the adSize
        if (adHeight == null) {
            sb.append("\"video\": {")
            sb.append("\"w\":").append(screenSize.x).append(",")
            sb.append("\"h\":").append(screenSize.y).append(",")
            sb.append("\"battr\":[],")
            sb.append("\"mimes\":[\"video/mp4\"],")
            sb.append("\"minduration\":5,")
            sb.append("\"maxduration\":60,")
            sb.append("\"linearity\":1},")
        } else {
            // Heights map to the nearest slot at or below them. For example, 250 gives 300x250,
            // 100 gives 728x90 (100 > 89), 60 gives 320x50 (60 > 49), and 40 fails the request.
            if (adHeight > 249) { // 250/300
                sb.append("\"banner\": {\"h\":250,\"w\":300,")
            } else { // all other banner sizes
                if (adHeight > 89) { // 90/728
                    sb.append("\"banner\": {\"h\":90,\"w\":728,")
                } else { // 50/320
                    if (adHeight > 49) {
                        sb.append("\"banner\": {\"h\":50,\"w\":320,")
                    } else { //unsupported ad size
                        onBidRequestFailed("NOT SUPPORTED AD FORMAT")
                        return
                    }
                }
            }
        }
        // Next fill banner object
        if (adHeight != null) {
            sb.append("\"battr\":[],")
            sb.append("\"mimes\":[\"text/html\",\"text/javascript\",\"image/gif\",\"image/png\",\"image/jpeg\"]")
            sb.append("},")
        }
        sb.append("\"secure\":").append(if (secure) 1 else 0).append(",")
        // Next we fill in AdColony specific ext fields
        sb.append("\"ext\":{")
        // The final "}}]," on the adc_app_id line closes ext, the impression and the imp array in
        // that order.
        sb.append("\"adc_data\":\"").append(adapter.signals).append("\",")
        sb.append("\"adc_zone_id\":\"").append(zoneId).append("\",")
        sb.append("\"adc_app_id\":\"").append(adapter.getAppID()).append("\"}}],")
        // Now we fill out the app object
        sb.append("\"app\":{")
        sb.append("\"id\":\"").append(adapter.getAppID()).append("\",")
        sb.append("\"name\":\"").append(getAppName()).append("\",")
        // getAppCategories() is appended with no separator of its own, so a non-empty result has
        // to carry its own trailing comma.
        sb.append(getAppCategories())
        sb.append("\"bundle\":\"").append(appPackageName).append("\",")
        sb.append("\"storeurl\":\"https://play.google.com/store/apps/details?id=")
            .append(appPackageName).append("\",")
        sb.append("\"publisher\":{")
        sb.append("\"id\":\"").append(adapter.publisherId).append("\"")
        sb.append("}},")
        // Next comes the device object
        sb.append("\"device\":{")
        sb.append("\"ua\":\"").append(getDeviceUserAgent()).append("\",")
        sb.append("\"geo\":").append(getDeviceGEO()).append(",")
        sb.append("\"dnt\":0,") //set to 0 to represent that do not track is not enabled
        sb.append("\"ip\":\"").append(getIpV4()).append("\",")
        sb.append("\"ifa\":\"").append(getAdvertId()).append("\",")
        sb.append("\"carrier\":\"").append(carrier).append("\",")
        sb.append("\"make\":\"").append(getDeviceMake()).append("\",")
        sb.append("\"model\":\"").append(getDeviceModel()).append("\",")
        sb.append("\"os\":\"android\",")
        sb.append("\"osv\":\"").append(getOsVersion()).append("\",")
        sb.append("\"w\":").append(screenSize.x).append(",")
        sb.append("\"h\":").append(screenSize.y).append(",")
        sb.append("\"language\":\"").append(language).append("\",")
        sb.append("\"devicetype\":").append(getDeviceType()).append(",")
        sb.append("\"connectiontype\":").append(connection).append("},")
        // The only field in regs is coppa, taken from the tagged-audience check above.
        sb.append("\"regs\":{\"coppa\":").append(if (isCoppa) 1 else 0).append("},")
        sb.append("\"user\":").append(deviceInfo).append(",")
        sb.append("\"at\":2,") //sets the auction type to second price plus
        sb.append("\"cur\":[\"USD\"],") //currency
        // Like the app categories, this fragment is appended without a separator and must supply
        // its own comma.
        sb.append(getBlockedAdCategories())
        sb.append("\"displaymanagerver\":\"").append(sdkVersion).append("\",")
        sb.append("\"tmax\":").append(2000).append(",") //2 second timeout
        // test is passed through as given, and this append closes the root object.
        sb.append("\"test\":").append(test).append("}") //if test mode send 1 else just send 0 for test
        // Now send off the POST request to AdColony's endpoint
        val url =
            ("https://rtb.adcolony.com/bid_request?ssp_id=" + adapter.sspId)
        // The URL carries only the adapter's sspId, and the JSON body is sent as built.
        processPOSTRequest(url, sb.toString())
    }

    override fun handlePOSTResponse(response: JSONObject) {
        super.handlePOSTResponse(response)
        // When no bid is present, the reply becomes a 204 error whose message comes from the nbr
        // field. optInt returns 0 when nbr is absent.
        if (getBid() == null) {
            onBidRequestFailed(
                BiddingError(
                    204,
                    getNoBidReasonMessage(response.optInt("nbr")),
                    response
                ), null, -1L
            )
        } else {
            onRequestSuccess()
        }
    }

    override fun initAgent(): MediationAgent {
        // Type 1 gives a banner agent, type 2 a fullscreen agent with false, and type 4 a
        // fullscreen agent with true. Any other type falls through to NotImplementedError.
        when(getType()) {
            1 -> return AdColonyBannerAgent(zoneId, getAdMarkup())
            2 -> return AdColonyFullscreenAgent(zoneId, false, getAdMarkup())
            4 -> return AdColonyFullscreenAgent(zoneId, true, getAdMarkup())
        }
        throw NotImplementedError()
    }

    override fun onBidRequestFailed(
        error: BiddingError,
        connection: HttpURLConnection?,
        time: Long
    ) {
        // The header is read only when a connection exists. The message then gets " RequestID:
        // <id>" appended before the error is handed to the superclass.
        connection?.getHeaderField("x-adc-requestid")?.let { requestID ->
            error.setMessage(error.getMessage() + " RequestID: " + requestID)
        }
        super.onBidRequestFailed(error, connection, time)
    }
}
