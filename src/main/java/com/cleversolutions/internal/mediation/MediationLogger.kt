/*
 * Gives a logger a possibly null context plus plain, debug and warning log calls.
 */
package com.cleversolutions.internal.mediation

import android.content.Context

interface MediationLogger {
    val context: Context?

    fun log(message: String, debug: Boolean = false)
    fun logWarning(message: String)
}
