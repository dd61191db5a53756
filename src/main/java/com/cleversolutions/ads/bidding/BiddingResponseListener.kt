/*
 * Gets a bid or notice request's JSON answer, or its error.
 */
package com.cleversolutions.ads.bidding

import org.json.JSONObject

interface BiddingResponseListener {
    fun onBidResponse(response: JSONObject)
    fun onBidError(error: BiddingError)
}
