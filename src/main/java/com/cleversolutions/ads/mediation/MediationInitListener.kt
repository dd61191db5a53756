/*
 * Receives the adapter once its initialization has succeeded or failed.
 */
package com.cleversolutions.ads.mediation

interface MediationInitListener {
    fun onMediationInitialized(wrapper: MediationAdapter)
}
