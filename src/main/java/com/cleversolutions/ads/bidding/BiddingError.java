/*
 * Describes a failed bid or notice request: a code, a message that can be replaced, and an
 * optional JSON body.
 */
package com.cleversolutions.ads.bidding;

import org.json.JSONObject;

public final class BiddingError {
    private final int code;
    private String message;
    private final JSONObject json;

    public BiddingError(int code, String message, JSONObject json) {
        this.code = code;
        this.message = message;
        this.json = json;
    }

    public BiddingError(String message) {
        this(0, message, null);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Formats as "204: No bid", with the JSON appended after a space when present.
        return code + ": " + message + (json == null ? "" : " " + json);
    }
}
