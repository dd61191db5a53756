package com.cleversolutions.basement

import android.os.Bundle
import android.util.Log

/**
 * Sends the SDK's analytics events to the app's analytics handler.
 */
object CASAnalytics {
    fun interface Handler {
        fun log(eventName: String, content: Bundle)
    }

    @JvmField
    var handler: Handler? = null

    fun log(eventName: String, content: Bundle) {
        Log.v("CAS", "Analytics event $eventName: $content")
        handler?.log(eventName, content)
    }
}
