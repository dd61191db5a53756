/*
 * Maps AppLovin load error codes to failure messages and retry delays for an agent.
 */
package com.cleversolutions.adapters.applovin

import com.cleversolutions.ads.mediation.MediationAgent

class AppLovinErrorHandler {
    companion object {
        fun handleLoadError(agent: MediationAgent, code: Int) {
            // Codes given a delay retry after that many seconds, so 204 reports No Fill with a 60
            // second retry; -1009, -1001 and unknown codes use the agent's default retry, and
            // unknown codes keep the raw number in the message.
            when (code) {
                -900 -> agent.onAdFailedToLoad("Invalid URL", 120f)
                -1009 -> agent.onAdFailedToLoad("No net")
                -800 -> agent.onAdFailedToLoad("Invalid response or wrong OS", 120f)
                -1001 -> agent.onAdFailedToLoad("Fetch ad timeout")
                -22 -> agent.onAdFailedToLoad("SDK Disabled", 120f)
                -7 -> agent.onAdFailedToLoad("Invalid Zone", 120f)
                204 -> agent.onAdFailedToLoad("No Fill", 60f)
                else -> {
                    agent.onAdFailedToLoad("UNSPECIFIED_ERROR $code")
                }
            }
        }
    }
}
