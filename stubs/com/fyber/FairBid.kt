// Stand-in for the FairBid SDK (com.fyber:fairbid-sdk 3.19.0, not served here): only the members the adapters use.
package com.fyber

import android.app.Activity

class FairBid private constructor(private val appId: String) {

    fun disableAutoRequesting(): FairBid = this

    fun start(activity: Activity) {
        started = appId.isNotEmpty()
    }

    companion object {
        const val SDK_VERSION = "3.19.0"

        @Volatile
        private var started = false

        @JvmStatic
        fun configureForAppId(appId: String): FairBid = FairBid(appId)

        @JvmStatic
        fun hasStarted(): Boolean = started
    }
}
