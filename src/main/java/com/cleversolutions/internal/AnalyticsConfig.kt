package com.cleversolutions.internal

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's stored values and its retry timing.
 */
internal class AnalyticsConfig(private val context: Context?) {

    fun prefs(): SharedPreferences? = context?.getSharedPreferences("cas_analytics", Context.MODE_PRIVATE)

    fun getValue(key: String): String = prefs()?.getString(key, "") ?: ""

    companion object {
        var instance = AnalyticsConfig(null)

        // The first delay before a failed request is repeated
        @JvmStatic
        fun getRetryDelay() = 10000L
    }
}
