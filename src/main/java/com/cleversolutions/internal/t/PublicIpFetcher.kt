/*
 * Fetches the device's public IP as plain text from a public web service and stores it in
 * DeviceNetInfo.userIp, logging it when debug is on.
 */
package com.cleversolutions.internal.t

import android.util.Log
import com.cleversolutions.internal.mediation.MediationManager
import java.net.URL

/**
 * Calls a public IP API to find the device's public IP.
 */
internal object PublicIpFetcher : Runnable {

    override fun run() {
        try {
            DeviceNetInfo.userIp = URL("http://whatismyip.akamai.com").readText(charset = Charsets.UTF_8)
            val message = "Public API return User IP: ${DeviceNetInfo.userIp}"
            if (MediationManager.isDebugEnabled)
                Log.d("CAS", message)
        } catch (e: Throwable) {
            // Any failure is logged, and userIp keeps its earlier value.
            Log.e("CAS", "Catch Call public API to find global IP:" + e.javaClass.name, e)
        }
    }
}
