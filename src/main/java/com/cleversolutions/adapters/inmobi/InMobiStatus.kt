/*
 * Turns an InMobi load status into a single agent callback. Some codes fail with a fixed message
 * and a numeric second argument. REPETITIVE_LOAD is reported as a successful load. Any other code,
 * including a null status, fails with the status message.
 */
package com.cleversolutions.adapters.inmobi

import com.cleversolutions.ads.mediation.MediationAgent
import com.inmobi.ads.InMobiAdRequestStatus

internal fun handleRequestStatus(agent: MediationAgent, status: InMobiAdRequestStatus?) {
    when (status?.statusCode) {
        InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST ->
            agent.onAdFailedToLoad("The Ad Request cannot be done so frequently", 5f)
        InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT ->
            agent.onAdFailedToLoad("Poor internet connection", 10f)
        InMobiAdRequestStatus.StatusCode.REPETITIVE_LOAD ->
            agent.onAdLoaded()
        InMobiAdRequestStatus.StatusCode.GDPR_COMPLIANCE_ENFORCED ->
            agent.onAdFailedToLoad("Is not GDPR compliant", 5f)
        InMobiAdRequestStatus.StatusCode.NO_FILL ->
            agent.onAdFailedToLoad("No Fill")
        else -> agent.onAdFailedToLoad(status?.message)
    }
}
