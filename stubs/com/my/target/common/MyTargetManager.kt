// Stand-in for the myTarget SDK's common package (com.my.target:mytarget-sdk 5.14.4, not served here):
// only the members the myTarget adapter uses.
package com.my.target.common

import android.content.Context
import java.util.UUID

object MyTargetManager {
    private val bidderToken = UUID.randomUUID().toString()

    @JvmStatic
    fun initSdk(context: Context) {}

    @JvmStatic
    fun getBidderToken(context: Context): String = bidderToken
}

object MyTargetVersion {
    const val VERSION = "5.14.4"
}
