// Test helper: the Audience Network settings class that AppLovinAdapter reaches only by reflection.
package com.facebook.ads.internal.settings

object AdInternalSettings {
    var dataProcessingOptions: List<String>? = null

    @JvmStatic
    fun setDataProcessingOptions(options: Array<String>, country: Int, state: Int) {
        dataProcessingOptions = options.toList()
    }
}
