/*
 * Parses the settings JSON once, at construction, into values: the demo flag, one
 * MediationInfoData per providers entry, eCPM arrays per ad type, app and privacy strings and the
 * banner refresh interval. Most missing keys fall back to defaults; a provider without net throws.
 */
package com.cleversolutions.internal

import com.cleversolutions.internal.mediation.MediationInfoData
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's mediation settings, read from its settings JSON (see README).
 */
internal class AdsSettingsData(json: JSONObject) {
    val demo = json.optBoolean("demo")
    val providers: List<MediationInfoData> = json.optJSONArray("providers").let { array ->
        List(array?.length() ?: 0) { i ->
            val obj = array!!.getJSONObject(i)
            // lvl defaults to 1, and each provider gets the global demo flag.
            MediationInfoData(obj.getString("net"), obj.optInt("lvl", 1), obj, demo)
        }
    }
    val bEcpm = readEcpm(json.optJSONArray("bEcpm"))
    val iEcpm = readEcpm(json.optJSONArray("iEcpm"))
    val rEcpm = readEcpm(json.optJSONArray("rEcpm"))
    val userIP: String? = json.optString("userIP").ifEmpty { null }
    val appName: String? = json.optString("appName").ifEmpty { null }
    /**
     * Unlike the fields around it, an absent key here gives an empty string, not null.
     */
    val appCategories: String? = json.optString("appCategories")
    val blockedAdCategories: String? = json.optString("blockedAdCategories")
    val privacy: String? = json.optString("privacy").ifEmpty { null }
    val collectLvl = json.optInt("collectLvl")
    val waterfallName: String? = json.optString("waterfallName")
    // Seconds a shown banner stays before it is refreshed
    val bannerRefresh = json.optInt("bannerRefresh", 30)

    private fun readEcpm(array: JSONArray?) = FloatArray(array?.length() ?: 0) { array!!.getDouble(it).toFloat() }
}
