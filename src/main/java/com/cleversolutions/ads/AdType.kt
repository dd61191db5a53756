/*
 * The three ad formats; values() lists them in this order.
 */
package com.cleversolutions.ads

enum class AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED
}
