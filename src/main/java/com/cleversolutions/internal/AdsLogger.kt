/*
 * Thin wrappers over Android Log; d always uses the tag CAS.
 */
package com.cleversolutions.internal

import android.util.Log

internal object AdsLogger {
    fun e(tag: String, message: String, t: Throwable) {
        Log.e(tag, message, t)
    }

    fun d(message: String) {
        Log.d("CAS", message)
    }
}
