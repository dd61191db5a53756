package com.cleversolutions.ads.bidding;

import com.cleversolutions.internal.t.DeviceNetInfo;

import org.json.JSONObject;

/**
 * One bid of an OpenRTB response, or the price of an ad that a network SDK loaded.
 */
public final class BidResponse {
    private final JSONObject obj;
    private final String seatId;
    private final String bidId;
    private final String currency;
    private final double price;
    private final String adm;

    public BidResponse(JSONObject obj, String seatId, String bidId, String currency, double price, String adm) {
        this.obj = obj;
        this.seatId = seatId;
        this.bidId = bidId;
        this.currency = currency;
        this.price = price;
        this.adm = adm;
    }

    public BidResponse(JSONObject bid, String seatId, String bidId, String currency) {
        this(bid, seatId, bidId, currency, bid.optDouble("price", 0.0), bid.optString("adm"));
    }

    public JSONObject getObj() {
        return obj;
    }

    public String getSeatId() {
        return seatId;
    }

    public String getBidId() {
        return bidId;
    }

    public String getCurrency() {
        return currency;
    }

    public double getPrice() {
        return price;
    }

    public String getAdm() {
        return adm;
    }

    public String getId() {
        return obj.optString("id");
    }

    public String getWinUrl() {
        return obj.optString("nurl");
    }

    public String getLossUrl() {
        return obj.optString("lurl");
    }

    public boolean getWaitWinLoseNotice() {
        return !getWinUrl().isEmpty() || !getLossUrl().isEmpty();
    }

    /**
     * @return the billing URL with the clearing price in place of its macros, or null when the bid has none.
     */
    public String createBillingUrl(double price) {
        String url = obj.optString("burl");
        if (url.isEmpty()) return null;
        return DeviceNetInfo.INSTANCE.replaceAuctionMacros(url, price, 0, this);
    }
}
