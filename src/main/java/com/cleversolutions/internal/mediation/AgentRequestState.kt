/*
 * Tracks one request slot's status code and the earliest time the next request may start, with a
 * retry delay that grows after each failure that gives no wait time. Callers mark a start with
 * beginRequest, then report a timeout, failure or success, and check isRequestAllowed before
 * retrying.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.internal.AnalyticsConfig
import kotlin.math.min

abstract class AgentRequestState {

    private var retryDelay = AnalyticsConfig.getRetryDelay()
    private var nextRequestTime = 0L

    var currStatus = 0

    open fun beginRequest() {
        currStatus = 1
        nextRequestTime = System.currentTimeMillis()
    }

    fun getLastResponseTime() =
        if (nextRequestTime > 0L)
            System.currentTimeMillis() - nextRequestTime
        else
            0L

    open fun onRequestTimeout() {
        currStatus = 2
        nextRequestTime =
            System.currentTimeMillis() + (3 * retryDelay)
    }

    // Statuses 5 to 8 never allow a new request
    open fun isRequestAllowed() = when (currStatus) {
        8,
        5,
        6,
        7 -> false
        else ->
            nextRequestTime < System.currentTimeMillis()
    }

    /**
     * A negative timeToWait applies the growing retry delay, a positive one waits exactly that
     * long, and zero clears the status and the timer so a request is allowed at once. For example,
     * a 10 s delay becomes 12 s, then 14.4 s.
     */
    open fun onRequestFailed(timeToWait: Long, error: Int) {
        if (timeToWait < 0L) {
            currStatus = error

            val currTime = System.currentTimeMillis()
            nextRequestTime = currTime + retryDelay

            // Each failure raises the next delay by a fifth, up to 5 min
            retryDelay =
                min(retryDelay + retryDelay / 5L, 5 * 60 * 1000L)
        } else if (timeToWait > 0L) {
            currStatus = error
            nextRequestTime = System.currentTimeMillis() + timeToWait
        } else {
            currStatus = 0
            nextRequestTime = 0L
        }
    }

    /**
     * Only a timed-out state clears its wait; after a failure the wait stays in force.
     */
    open fun onRequestSuccess() {
        if (currStatus == 2)
            nextRequestTime = 0L
        currStatus = 0
    }
}
