// Stand-in for Google Play services' AdvertisingIdClient (com.google.android.gms:play-services-ads-identifier),
// a device service that is not served here: only the members that DeviceNetInfo calls.
// A device with no Play services has no advertising id, so this answers none unless a test sets one.
package com.google.android.gms.ads.identifier

import android.content.Context

object AdvertisingIdClient {
    class Info(val id: String, val isLimitAdTrackingEnabled: Boolean)

    var info: Info? = null

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info? = info
}
