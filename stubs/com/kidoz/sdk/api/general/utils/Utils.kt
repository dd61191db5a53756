// Stand-in for the Kidoz SDK's utilities (com.kidoz.sdk.api.general.utils, Kidoz 8.9.2, not served here): only the members the adapters use.
package com.kidoz.sdk.api.general.utils

import android.content.Context

object ConstantDef {
    @JvmStatic
    fun setDGM(debug: Boolean) {}
}

object SDKLogger {
    @JvmField
    var a: Boolean = false
}

object Utils {
    @JvmStatic
    fun preInitiate(context: Context?) {}
}
