package com.cleversolutions.ads

import android.location.Location

/**
 * The user's facts that the app passes on to the ad networks.
 */
class TargetingOptions {
    // 0 - unknown
    var age = 0

    // 0 - unknown, 1 - male, 2 - female
    var gender = 0
    var location: Location? = null
}
