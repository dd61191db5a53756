/*
 * Receives an agent's load results: the two load methods must be implemented, while the update and
 * start hooks default to doing nothing.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationAgent

interface LoadCallbacks {
    fun onFailedToLoad(agent: MediationAgent)
    fun onLoaded(agent: MediationAgent)

    fun onAgentUpdated(agent: MediationAgent) {
    }

    fun onAgentStart(agent: MediationAgent) {
    }
}
