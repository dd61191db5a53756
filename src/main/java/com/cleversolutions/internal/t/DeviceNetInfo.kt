/*
 * Collects device, app and network details for ad requests, and provides helpers for bid auctions.
 * applyRemoteData copies server settings into this object's fields. On its first call only, it
 * also loads the user agent, screen metrics, advertising id and IP addresses. Getters such as
 * getScreenSize, getNetworkClass and getCoppa then read those stored fields, and getNetworkInfo
 * keeps its own string cache that it refreshes at most once per minute. The bidding helpers pick a
 * bid out of a response by impression id, fill URL macros from it, and send the resulting URL
 * through sendWinLossRequest, which reports the outcome to a listener. Most methods catch their
 * own exceptions, log them and fall back to an empty string, zero or null.
 */
package com.cleversolutions.internal.t

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.webkit.WebSettings
import androidx.core.app.ActivityCompat
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.AnalyticsConfig
import com.cleversolutions.internal.AdsLogger
import com.cleversolutions.internal.mediation.MediationManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Collections
import java.util.Locale

/**
 * Singleton shared by every caller in the process; most fields start empty or zero and stay that
 * way until applyRemoteData fills them.
 */
internal object DeviceNetInfo {

    /**
     * Has a public setter. applyRemoteData fills it from server data or from a local interface
     * scan, and it stays empty if neither yields an address.
     */
    var userIp = ""
    var appName = ""
        private set
    var appVersion = ""
        private set
    /**
     * Holds either an empty string or a JSON member fragment with a trailing comma, built by
     * createJsonParam from a comma-separated list.
     */
    var appCategories = ""
        private set
    var blockedCategories = ""
        private set
    /**
     * Stays null until applyRemoteData runs. While it is null, getCoppa, getCcpa and getGdpr all
     * return 1.
     */
    private var privacy: String? = null
    var advertisingId = ""
        private set

    /**
     * Stored independent of orientation, so getScreenSize can order the two sides by the
     * orientation at call time; both are 0 until loadDisplayMetrics succeeds.
     */
    private var screenShortSide = 0
    private var screenLongSide = 0
    /**
     * Starts at 1. loadDisplayMetrics sets it to 4 or 5, and resets it to 1 if reading the metrics
     * fails.
     */
    var screenType = 1
        private set
    var userAgent = ""
        private set
    /**
     * Holds an uppercase IPv6 address with any zone index removed, taken from the last
     * non-loopback IPv6 address that loadLocalIp sees.
     */
    var ipv6Address = ""
        private set
    val brand: String
    val model: String
    val osVersion: String

    /**
     * Reads Build once, when the object is first used; each value falls back to an empty string if
     * reading it throws.
     */
    init {
        brand = try {
            Build.BRAND
        } catch (e: Exception) {
            AdsLogger.e("CAS", "Catch Get device Brand:" + e.javaClass.name, e)
            ""
        }
        model = try {
            Build.MODEL
        } catch (e: Exception) {
            AdsLogger.e("CAS", "Catch Get device Model:" + e.javaClass.name, e)
            ""
        }
        osVersion = try {
            Build.VERSION.RELEASE
        } catch (e: Exception) {
            AdsLogger.e("CAS", "Catch Get OS Version:" + e.javaClass.name, e)
            ""
        }
    }

    val isDebug: Boolean
        get() = false
    /**
     * Makes the heavy loading in applyRemoteData run once per process, while the settings-based
     * fields are replaced on every call.
     */
    private var initialized = false

    /**
     * Runs a blocking HTTP GET on the caller's thread. A 204 reports an empty JSONObject as
     * success. Any code other than 200 reports an error carrying the code, the elapsed
     * milliseconds and the URL. A 200 reports the body parsed as JSON, or an empty object if the
     * body is empty. The listener may be null.
     */
    fun sendWinLossRequest(
        host: String,
        listener: BiddingResponseListener?,
        net: String
    ) {
        var connection: HttpURLConnection? = null
        try {
            val time = System.currentTimeMillis()
            if (isDebug) {
                val logMsg = "$net WinLoss call: $host"
                AdsLogger.d(logMsg)
            }
            val conn = (URL(host).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 10000
                setRequestProperty("Accept-Charset", "UTF-8")
                setRequestProperty("Content-Language", "tr-TR")
            }
            connection = conn
            // Reading responseCode sends the request; connect and read each time out after 10
            // seconds.
            val code = conn.responseCode
            if (code == 204) {
                if (isDebug) {
                    val logMsg = "biddingWinLossRequest no content response : 204"
                    AdsLogger.d(logMsg)
                }
                listener?.onBidResponse(JSONObject())
                return
            }
            if (code != HttpURLConnection.HTTP_OK) {
                // The message reads like "350 ms Error:500 " followed by the request URL.
                val msg = (System.currentTimeMillis() - time).toString() + " ms Error:" +
                        conn.responseCode + " " + conn.url.toString()
                val errorMessage = readErrorStream(conn)
                if (errorMessage.isEmpty()) {
                    listener?.onBidError(BiddingError(code, msg, null))
                } else {
                    // An error body that is not valid JSON makes JSONObject throw here, so the
                    // catch block reports the exception text instead.
                    listener?.onBidError(BiddingError(code, msg, JSONObject(errorMessage)))
                }
                return
            }
            val response = conn.inputStream.bufferedReader().use { it.readText() }
            if (isDebug) {
                val logMsg = "$net WinLoss response: $response"
                AdsLogger.d(logMsg)
            }
            listener?.onBidResponse(if (response.isEmpty()) JSONObject() else JSONObject(response))
        } catch (e: Exception) {
            AdsLogger.e("CAS", "Catch WinLose request:" + e.javaClass.name, e)
            listener?.onBidError(BiddingError(e.toString()))
        } finally {
            // Runs on every path, including the early returns for 204 and error codes.
            connection?.disconnect()
        }
    }

    /**
     * userIp and appName change only when the server sends a non-null value. Categories, privacy
     * and appVersion are replaced on every call, so a missing server value clears the categories
     * and privacy.
     */
    fun applyRemoteData(context: Context, remoteData: AdsSettingsData) {
        remoteData.userIP?.let { userIp = it }
        remoteData.appName?.let { appName = it }
        appCategories = createJsonParam(remoteData.appCategories, "cat")
        blockedCategories = createJsonParam(remoteData.blockedAdCategories, "bcat")
        privacy = remoteData.privacy
        appVersion = try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // A null versionName throws here and is caught, leaving appVersion empty.
            info.versionName!!
        } catch (e: Exception) {
            AdsLogger.e("CAS", "Catch Get app version:" + e.javaClass.name, e)
            ""
        }
        if (initialized) return
        initialized = true
        // Falls back to an empty user agent if WebView cannot provide one.
        val defaultUserAgent: String = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: Exception) {
            AdsLogger.e("CAS", "Catch Get user agent:" + e.javaClass.name, e)
            ""
        }
        userAgent = defaultUserAgent
        loadDisplayMetrics(context)
        loadAdvertisingId(context)
        // The interface scan runs only when the server gave no IP. If the scan still finds no
        // public IPv4 address, PublicIpFetcher is started on a new thread without waiting for it.
        if (userIp.isEmpty()) loadLocalIp()
        if (userIp.isEmpty()) {
            try {
                Thread(PublicIpFetcher).start()
            } catch (e: Throwable) {
                AdsLogger.e(
                    "CAS",
                    "Catch Call public API to find global IP:" + e.javaClass.name,
                    e
                )
            }
        }
    }

    /**
     * Splits on commas and trims each token; empty tokens are kept as empty strings. For example,
     * source " IAB1, IAB2" with key "cat" gives "cat":["IAB1","IAB2"], including the trailing
     * comma.
     */
    private fun createJsonParam(source: String?, key: String): String {
        if (source.isNullOrEmpty()) {
            return ""
        }
        val values = source.split(',').toMutableList()
        for (i in values.lastIndex downTo 0) {
            values[i] = values[i].trim()
        }
        val json = JSONArray(values)
        return "\"$key\":$json,"
    }

    /**
     * The cached id is read first, so it is still used if a later step throws. A null info leaves
     * the cached id in place. Limited tracking clears both the field and the cache.
     * getAdvertisingIdInfo blocks and throws when called on the main thread, and that Throwable is
     * caught here too.
     */
    private fun loadAdvertisingId(context: Context?) {
        try {
            // Load id from cache, kept while Google Play services can not answer
            val analColl = AnalyticsConfig.instance
            advertisingId = analColl.getValue("advID")
            // Load google Advertising Id each time: the user may have limited ad tracking since
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context!!)
            if (info != null && !info.isLimitAdTrackingEnabled) {
                advertisingId = info.id
                // Cache id for next requests
                analColl.prefs()?.edit()?.putString("advID", info.id)?.apply()
            } else if (info != null) {
                advertisingId = ""
                analColl.prefs()?.edit()?.remove("advID")?.apply()
            }
        } catch (e: Throwable) {
            AdsLogger.e(
                "CAS",
                "Catch Google Play services is not available in this device. CAS custom id should be used to become a tester instead of Google Advertising Id.:" + e.javaClass.name,
                e
            )
        }
    }

    /**
     * Walks every interface and address and skips loopback addresses. An IPv4 address is kept only
     * if it is not site-local, so private-range addresses are ignored, while any non-loopback IPv6
     * address is kept. Later matches overwrite earlier ones, and the scan stops once both fields
     * are set. Example: "fe80::1%wlan0" becomes "FE80::1".
     */
    private fun loadLocalIp() {
        try {
            interfaces@ for (intf in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (addr in Collections.list(intf.inetAddresses)) {
                    if (addr.isLoopbackAddress) continue
                    var sAddr = addr.hostAddress

                    // Host addresses contain a colon only for IPv6.
                    val isIPv4 = sAddr.indexOf(':') < 0
                    if (isIPv4) {
                        if (!addr.isSiteLocalAddress) userIp = sAddr
                    } else {
                        val delim = sAddr.indexOf('%') // drop IPv6 zone index
                        if (delim >= 0) sAddr = sAddr.substring(0, delim)
                        ipv6Address = sAddr.uppercase(Locale.ENGLISH)
                    }
                    if (userIp.isNotEmpty() && ipv6Address.isNotEmpty()) break@interfaces
                }
            }
        } catch (e: Exception) {
            AdsLogger.e("CAS", "Catch Get IP Address:" + e.javaClass.name, e)
        }
    }

    /**
     * Types other than 1, 2 and 4 return 1.0 at once. A missing adapter or a non-positive eCPM
     * falls back to AdMob's value for the same type, and AdMob's own missing value ends at 1.0, so
     * the method recurses at most once. Example: net "X", type 2, with X's slot 1 at 0 and AdMob's
     * slot 1 at 0.5, returns 0.5.
     */
    fun getEcpm(net: String, type: Int): Double {
        val adapter =
            MediationManager.findAdapter(net)
        if (adapter != null) {
            val adEcpm = adapter.adTypeECPM
            // Ad types 1, 2 and 4 use the adapter's eCPM slots 0, 1 and 2
            val ecpm = when (type) {
                1 -> adEcpm[0]
                2 -> adEcpm[1]
                4 -> adEcpm[2]
                else -> return 1.0
            }
            if (ecpm > 0f) {
                return ecpm.toDouble()
            }
        }
        return if (net == "AdMob") 1.0 else getEcpm("AdMob", type)
    }

    fun getNetworkInfo(context: Context): String {
        // A non-empty result is reused for 60 seconds.
        if (networkCache.isNotEmpty() && lastNetworkCheck > System.currentTimeMillis() - 60000L) {
            return networkCache
        }
        // The timestamp is set before the lookup, so the failure string is also reused for a
        // minute.
        lastNetworkCheck = System.currentTimeMillis()
        try {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // A null active network makes the !! throw, which yields "&connected=problem".
            val connection =
                (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo!!
            // Example: Wi-Fi with an LTE radio gives "&connected=wifi&network=4G".
            networkCache =
                if (connection.type == ConnectivityManager.TYPE_WIFI) "&connected=wifi" else "&connected=gsm"
            networkCache += when (manager.networkType) { // Network type
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> "&network=2G"

                TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_EVDO_B,
                TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_EHRPD -> "&network=3G"

                TelephonyManager.NETWORK_TYPE_LTE -> "&network=4G"
                else -> "&network=unknown"
            }
        } catch (e: Exception) {
            networkCache = "&connected=problem"
        }
        return networkCache
    }

    private var networkCache = ""
    private var lastNetworkCheck = 0L

    /**
     * The checks run in order, so "wifi" wins over the generation, and "gsm" matters only when the
     * generation is unknown. Examples: "&connected=wifi&network=4G" gives 2,
     * "&connected=gsm&network=3G" gives 5, "&connected=gsm&network=unknown" gives 3, and
     * "&connected=problem" gives 0.
     */
    fun getNetworkClass(context: Context): Int {
        try {
            val info = getNetworkInfo(context)
            return when {
                info.contains("wifi") -> 2
                info.contains("2G") -> 4
                info.contains("3G") -> 5
                info.contains("4G") -> 6
                info.contains("gsm") -> 3
                else -> 0
            }
        } catch (e: Exception) {
            AdsLogger.e("CAS", "Catch Get network class:" + e.javaClass.name, e)
        }
        return 0
    }

    /**
     * Returns the operator name only on GSM phones, URL-encoded as UTF-8 so that a space becomes
     * "+"; any other phone type or an exception gives an empty string.
     */
    fun getNetworkOperatorName(context: Context): String {
        try {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (manager.phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                return URLEncoder.encode(
                    manager.networkOperatorName,
                    "UTF-8"
                )
            }
        } catch (e: Exception) {
            AdsLogger.e("CAS", "Catch Get network operator name:" + e.javaClass.name, e)
        }
        return ""
    }

    fun getExternalStorageAccess(context: Context): Int {
        var result = 0
        try {
            // A result of 0 means PackageManager.PERMISSION_GRANTED, so the method returns 1 only
            // when write access to external storage is granted.
            if (ActivityCompat.checkSelfPermission(
                    context,
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                ) == 0
            ) {
                result = 1
            }
        } catch (e: Throwable) {
            AdsLogger.e("CAS", "Catch Check External storage permission:" + e.javaClass.name, e)
        }
        return result
    }

    /**
     * Portrait gives (short, long). Landscape, an undefined orientation or an exception gives
     * (long, short). Example: stored sides 1080 and 2340 in portrait give Point(1080, 2340).
     */
    fun getScreenSize(context: Context): Point {
        try {
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                return Point(screenShortSide, screenLongSide)
            }
        } catch (e: Throwable) {
            AdsLogger.e("CAS", "Catch Get screen orientation:" + e.javaClass.name, e)
        }
        return Point(screenLongSide, screenShortSide)
    }

    /**
     * Sorts the width and height into the long and short side.
     */
    private fun loadDisplayMetrics(context: Context) {
        try {
            val metrics = context.resources.displayMetrics
            val w = metrics.widthPixels
            val h = metrics.heightPixels
            if (w < h) {
                screenLongSide = h
                screenShortSide = w
            } else {
                screenLongSide = w
                screenShortSide = h
            }
            try {
                // Set before reading the configuration, so it stays 4 if that read throws.
                screenType = 4
                val screenLayout: Int = context.resources.configuration.screenLayout
                val screenSize: Int = screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
                // Determine if screen size extra large
                if (screenSize == 4) {
                    when (metrics.densityDpi) {
                        DisplayMetrics.DENSITY_DEFAULT, DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_TV, DisplayMetrics.DENSITY_XHIGH -> screenType =
                            5

                        else -> {
                        }
                    }
                }
            } catch (e: Throwable) {
                AdsLogger.e(
                    "CAS",
                    "Catch Get Screen config metrics:" + e.javaClass.name,
                    e
                )
            }
        } catch (e: Throwable) {
            // When the metrics themselves cannot be read, both sides become 0 and screenType
            // returns to 1.
            screenLongSide = 0
            screenShortSide = screenLongSide
            screenType = 1
            AdsLogger.e("CAS", "Catch Get Display metrics:" + e.javaClass.name, e)
        }
    }

    /**
     * Returns an empty string when no adapter is found for the name or the lookup throws.
     */
    fun getAdapterVersion(net: String): String {
        return try {
            val adapter =
                MediationManager.findAdapter(net)
            adapter?.versionAndVerify ?: ""
        } catch (e: Throwable) {
            ""
        }
    }

    fun readErrorStream(node: HttpURLConnection): String {
        return try {
            // errorStream is null when the server sent no error body, which gives an empty string.
            node.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
        } catch (e: Exception) {
            AdsLogger.e("CAS", "Catch Read Request error:" + e.javaClass.name, e)
            ""
        }
    }

    /**
     * Expects the OpenRTB layout: a seatbid array whose entries each hold a bid array. The first
     * bid whose impid equals auctionId is returned, with the seat taken from its seatbid entry and
     * bidid and cur taken from the top level; cur defaults to "USD". A missing array or a
     * non-object entry throws and is logged, and both that case and no match return null.
     */
    fun parseBidResponse(
        obj: JSONObject,
        auctionId: String
    ): BidResponse? {
        try {
            val seatbid = obj.getJSONArray("seatbid")
            for (i in 0 until seatbid.length()) {
                val item = seatbid.getJSONObject(i)
                val bid = item.getJSONArray("bid")
                for (x in 0 until bid.length()) {
                    val targetObj = bid.getJSONObject(x)
                    if (targetObj.optString("impid") == auctionId) {
                        val seatId = item.optString("seat")
                        val bidId = obj.optString("bidid")
                        val currency = obj.optString("cur", "USD")
                        return BidResponse(targetObj, seatId, bidId, currency)
                    }
                }
            }
        } catch (e: Exception) {
            AdsLogger.e("CAS", "Catch Create bid response:" + e.javaClass.name, e)
        }
        return null
    }

    fun replaceAuctionMacros(
        url: String,
        clearingPrice: Double,
        state: Int,
        response: BidResponse
    ): String {
        val impId = response.obj.optString("impid")
        // Formats with up to seven decimals and a dot as the separator whatever the device locale,
        // e.g. 1.5 gives "1.5" and 0.12345678 gives "0.1234568".
        val format = DecimalFormat("0.#######", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
        var replacedUrl = url.replace("\${AUCTION_ID}", impId)
            .replace("\${AUCTION_IMP_ID}", impId)
            .replace("\${AUCTION_BID_ID}", response.bidId)
            .replace("\${AUCTION_SEAT_ID}", response.seatId)
            .replace("\${AUCTION_AD_ID}", response.obj.optString("adid"))
            .replace("\${AUCTION_CURRENCY}", response.currency)
        val realPrice = format.format(clearingPrice)
        replacedUrl = replacedUrl.replace("\${AUCTION_PRICE}", realPrice)
        // The ratio of the clearing price to the bid price. Example: clearing 1.5 against a bid of
        // 2.0 gives "0.75". A bid below 0.00001 divides by 1.0, so the ratio equals the clearing
        // price.
        val winRate = format.format(clearingPrice / if (response.price < 0.00001) 1.0 else response.price)
        replacedUrl =
            replacedUrl.replace("\${AUCTION_MBR}", winRate) // AUCTION_MINIMUM_BID_TO_WIN
        replacedUrl = replacedUrl.replace(
            "\${AUCTION_LOSS}",
            String.format(Locale.ENGLISH, "%d", state)
        ) // AUCTION_LOSS
        return replacedUrl
    }

    /**
     * Each of the size characters is drawn with SecureRandom from 36 symbols, the lowercase
     * letters and the digits; size 0 gives an empty string.
     */
    fun generateRandomString(size: Int): String {
        val allowedChars = ('a'..'z') + ('0'..'9')
        val random = SecureRandom()
        random.nextBytes(ByteArray(size))
        val result = StringBuilder(size + 1)
        for (i in 0 until size) {
            result.append(allowedChars[random.nextInt(allowedChars.size)])
        }
        return result.toString()
    }

    /**
     * Returns an empty object when no location is set in the targeting options; otherwise it holds
     * lat, lon, accuracy and type 1.
     */
    fun getLocation2(): JSONObject {
        val loc = JSONObject()
        with(CAS.targetingOptions) {
            location?.let {
                loc.put("lat", it.latitude)
                    .put("lon", it.longitude)
                    .put("accuracy", it.accuracy)
                    .put("type", 1)
            }
        }
        return loc
    }

    fun getTargetingJson(): JSONObject {
        val jsonObject = JSONObject()
        with(CAS.targetingOptions) {
            // The birth year is the current calendar year minus age; a non-positive age omits it.
            if (age > 0) {
                jsonObject.put(
                    "yob",
                    Calendar.getInstance()[Calendar.YEAR] - age
                )
            }
            // Gender 1 maps to "M" and 2 to "F"; any other value leaves gender out.
            if (gender == 1) jsonObject.put("gender", "M")
            else if (gender == 2) jsonObject.put("gender", "F")
        }
        return jsonObject
    }

    /**
     * Each of the three privacy getters returns 1 when privacy is unset or equals its own name.
     * Because privacy holds one string, after applyRemoteData at most one of them returns 1, for
     * example only getGdpr when the value is "gdpr".
     */
    fun getCoppa(): Int {
        return if (privacy == null || privacy == "coppa") 1 else 0
    }

    fun getCcpa(): Int {
        return if (privacy == null || privacy == "ccpa") 1 else 0
    }

    fun getGdpr(): Int {
        return if (privacy == null || privacy == "gdpr") 1 else 0
    }
}
