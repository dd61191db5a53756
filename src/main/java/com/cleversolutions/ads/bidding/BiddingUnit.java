/*
 * Holds one network's bid for one ad type, from the request to the win or loss notice. startBid
 * clears the previous bid and either runs the subclass's bid on the calling thread or posts it to
 * the main thread. processPOSTRequest turns a 200 reply into the cached bid for 30 minutes and
 * ends every other outcome in onBidRequestFailed. A load result from the held agent can also
 * settle the request. The notice methods fire the bid's URLs with the price filled in.
 */
package com.cleversolutions.ads.bidding;

import android.content.Context;
import android.graphics.Point;

import com.cleversolutions.ads.AdsSettings;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.ads.mediation.MediationAgent;
import com.cleversolutions.ads.mediation.MediationInfo;
import com.cleversolutions.basement.CASHandler;
import com.cleversolutions.internal.mediation.AgentRequestState;
import com.cleversolutions.internal.mediation.LoadCallbacks;
import com.cleversolutions.internal.mediation.MediationInfoData;
import com.cleversolutions.internal.t.BiddingManager;
import com.cleversolutions.internal.t.DeviceNetInfo;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * One network's bid for one ad type.
 * OpenRTB units bid over HTTP on the IO thread; SDK units bid on the main thread by loading their agent.
 */
public abstract class BiddingUnit extends AgentRequestState implements LoadCallbacks {
    /**
     * 30 minutes, or 1,800,000 ms, counted from setExpiredDelay.
     */
    private static final long BID_EXPIRE_DELAY = 30 * 60 * 1000L;

    private final int type;
    private final MediationInfo data;
    private final boolean callBidFromIOThread;
    private MediationAgent agent;
    /**
     * Null when no bid is held; resetBid and a null parse result leave it null.
     */
    private BidResponse bid;
    /**
     * Price of the last bid set. Unlike bid, it survives resetBid, so after a reset getCpm is 0
     * while getLastPrice still shows, say, 1.5.
     */
    private double lastPrice = 0.0;
    /**
     * 0 means no expiry is set, and isExpired treats that as not expired.
     */
    private long expiresAt = 0L;
    private String auctionId = "";
    private String demandSource;
    private int priceAccuracy = 0;
    /**
     * Set by startBid. While it is null, failures are not logged and initAgentOnBidRequest skips
     * the manager setup.
     */
    private BiddingManager manager;

    /**
     * @param type                1 banner, 2 interstitial, 4 rewarded
     * @param callBidFromIOThread true for OpenRTB units
     */
    public BiddingUnit(int type, MediationInfo data, boolean callBidFromIOThread) {
        this.type = type;
        this.data = data;
        this.callBidFromIOThread = callBidFromIOThread;
        // getNetwork reads data, so data has to be assigned first.
        this.demandSource = getNetwork();
    }

    /**
     * Called by startBid with test 1 in debug mode, else 0, and with the formatted floor. Anything
     * it throws is reported as a failed bid.
     */
    public abstract void bid(Context context, int test, AdsSettings adSettings, String floor);

    public abstract MediationAgent initAgent();

    // region Fields

    public int getType() {
        return type;
    }

    public String getNetwork() {
        // Empty when data is a plain MediationInfo rather than MediationInfoData.
        return data instanceof MediationInfoData ? ((MediationInfoData) data).getNet() : "";
    }

    public boolean getCallBidFromIOThread() {
        return callBidFromIOThread;
    }

    public MediationAgent getAgent() {
        return agent;
    }

    public void setAgent(MediationAgent agent) {
        this.agent = agent;
    }

    public BidResponse getBid() {
        return bid;
    }

    public void setBid(BidResponse bid) {
        this.bid = bid;
        if (bid != null) lastPrice = bid.getPrice();
    }

    public double getCpm() {
        return bid == null ? 0.0 : bid.getPrice();
    }

    public double getLastPrice() {
        return lastPrice;
    }

    public String getAuctionId() {
        return auctionId;
    }

    public void setAuctionId(String auctionId) {
        this.auctionId = auctionId;
    }

    public String getDemandSource() {
        return demandSource;
    }

    public void setDemandSource(String demandSource) {
        this.demandSource = demandSource;
    }

    public int getPriceAccuracy() {
        return priceAccuracy;
    }

    public void setPriceAccuracy(int priceAccuracy) {
        this.priceAccuracy = priceAccuracy;
    }

    public String getAdMarkup() {
        return bid == null ? null : bid.getAdm();
    }

    public boolean isAdCached() {
        // A bid with no expiry set counts as cached until it is reset.
        return bid != null && !isExpired();
    }

    public boolean isExpired() {
        // The bid counts as expired only strictly past the deadline, so at expiresAt itself it is
        // still valid.
        return expiresAt > 0L && expiresAt < System.currentTimeMillis();
    }

    public void setExpiredDelay() {
        expiresAt = System.currentTimeMillis() + BID_EXPIRE_DELAY;
    }

    // A unit whose request failed holds no bid
    @Override
    public void onRequestFailed(long timeToWait, int error) {
        resetBid();
        super.onRequestFailed(timeToWait, error);
    }

    public void resetBid() {
        bid = null;
        expiresAt = 0L;
    }

    // endregion
    // region Bid request

    /**
     * Begins the bid of this unit for the manager's auction; the unit leaves status 1 when it is answered.
     */
    public void startBid(BiddingManager manager, double floor) {
        // The manager is stored first so that a failure raised while the bid runs can be logged.
        this.manager = manager;
        beginRequest();
        // Any bid left from an earlier auction is dropped before the new request.
        resetBid();
        // The floor is clamped at 0 and printed with up to four decimals and a '.' separator
        // whatever the locale: 1.23456 gives "1.2346", 2.0 gives "2" and -1 gives "0".
        String floorText = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
                .format(Math.max(floor, 0.0));
        int test = CAS.settings.getDebugMode() ? 1 : 0;
        Runnable task = () -> {
            try {
                bid(manager.getContext(), test, CAS.settings, floorText);
            } catch (Throwable e) {
                onBidRequestFailed(e.toString());
            }
        };
        // With callBidFromIOThread the task runs right here on the caller's thread; otherwise it
        // is posted to the main thread.
        if (callBidFromIOThread) task.run();
        else CASHandler.INSTANCE.main(task);
    }

    public void initAgentOnBidRequest(MediationAgent agent) {
        this.agent = agent;
        // The unit becomes the agent's load listener, so onLoaded and onFailedToLoad below receive
        // the agent's outcome.
        agent.setLoadListener(this);
        // Before the first startBid there is no manager, so the agent is only stored.
        if (manager != null) initAgent(agent, manager);
    }

    public void initAgent(MediationAgent agent, BiddingManager manager) {
        this.agent = agent;
        // The agent starts with the current cpm, which is 0 when no bid is held.
        agent.initManager(manager.getAdType(), manager, getCpm(),
                data instanceof MediationInfoData ? (MediationInfoData) data : null);
    }

    public void overrideRequestProperty(HttpURLConnection connection) {
        // processPOSTRequest calls this before writing the body, since HttpURLConnection accepts
        // headers only before it connects.
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("x-openrtb-version", "2.5");
    }

    public void processPOSTRequest(String url, String body) {
        HttpURLConnection connection = null;
        long time = System.currentTimeMillis();
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Connecting and reading may each take at most 2 seconds. A timeout throws and ends as
            // a failed bid.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.setDoOutput(true);
            overrideRequestProperty(connection);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                String text = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // Unparseable JSON throws and is reported by the catch below.
                handlePOSTResponse(new JSONObject(text));
            } else if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                onBidRequestFailed(new BiddingError(204, "No bid", null), connection, time);
            } else {
                // Any other status keeps its code and the server's error text.
                onBidRequestFailed(new BiddingError(code, DeviceNetInfo.INSTANCE.readErrorStream(connection), null),
                        connection, time);
            }
        } catch (Throwable e) {
            // An exception keeps only its text, with code 0.
            onBidRequestFailed(new BiddingError(e.toString()), connection, time);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public void handlePOSTResponse(JSONObject response) {
        // When parsing gives null, no bid is held and no expiry is set.
        setBid(DeviceNetInfo.INSTANCE.parseBidResponse(response, auctionId));
        if (bid != null) setExpiredDelay();
    }

    public void processGETRequest(String url, BiddingResponseListener listener) {
        DeviceNetInfo.INSTANCE.sendWinLossRequest(url, listener, getNetwork());
    }

    public void onBidRequestFailed(String message) {
        // Time -1 leaves the elapsed part out of the log line.
        onBidRequestFailed(new BiddingError(message), null, -1L);
    }

    public void onBidRequestFailed(BiddingError error, HttpURLConnection connection, long time) {
        if (manager != null) {
            // For a request started 350 ms ago, the line reads "Bid failed in 350 ms: 204: No
            // bid".
            String spent = time > 0L ? " in " + (System.currentTimeMillis() - time) + " ms" : "";
            manager.logBid("Bid failed" + spent + ": " + error, getNetwork(), false);
        }
        // This goes through the override above, so the bid is also cleared.
        onRequestFailed(-1L, 3);
    }

    public String getNoBidReasonMessage(int reason) {
        // Maps a no-bid reason code to text; any code outside 1 to 8 gives "No Bid".
        switch (reason) {
            case 1: return "Technical Error";
            case 2: return "Invalid Request";
            case 3: return "Known Web Spider";
            case 4: return "Suspected Non-Human Traffic";
            case 5: return "Cloud, Data center, or Proxy IP";
            case 6: return "Unsupported Device";
            case 7: return "Blocked Publisher or Site";
            case 8: return "Unmatched User";
            default: return "No Bid";
        }
    }

    // endregion
    // region Notices

    public void sendWinNotice(double price, BiddingResponseListener listener) {
        // Without a bid or a win URL, the listener is answered at once with an empty JSON object
        // and no request is made.
        String url = bid == null ? "" : bid.getWinUrl();
        if (url.isEmpty()) listener.onBidResponse(new JSONObject());
        else processGETRequest(DeviceNetInfo.INSTANCE.replaceAuctionMacros(url, price, 0, bid), listener);
    }

    public void sendLossNotice(int reason, double price) {
        String url = bid == null ? "" : bid.getLossUrl();
        if (!url.isEmpty())
            processGETRequest(DeviceNetInfo.INSTANCE.replaceAuctionMacros(url, price, reason, bid), null);
        // The agent and the bid are dropped whether or not a loss URL exists.
        agent = null;
        resetBid();
    }

    // endregion
    // region Agent load after a bid timeout

    @Override
    public void onLoaded(MediationAgent agent) {
        // Only the agent this unit holds, and only while the state is 2, settles the request;
        // other calls are ignored.
        if (agent == this.agent && getCurrStatus() == 2) onRequestSuccess();
    }

    @Override
    public void onFailedToLoad(MediationAgent agent) {
        if (agent == this.agent && getCurrStatus() == 2) onRequestFailed(-1L, 3);
    }

    // endregion
    // region Device and app facts

    public static double findNetworkECPM(String net, int type) {
        return DeviceNetInfo.INSTANCE.getEcpm(net, type);
    }

    /**
     * This getter and each one below return DeviceNetInfo's value unchanged.
     */
    public String getIpV4() {
        return DeviceNetInfo.INSTANCE.getUserIp();
    }

    public String getAdvertId() {
        return DeviceNetInfo.INSTANCE.getAdvertisingId();
    }

    public String getDeviceUserAgent() {
        return DeviceNetInfo.INSTANCE.getUserAgent();
    }

    public String getNetworkOperatorName(Context context) {
        return DeviceNetInfo.INSTANCE.getNetworkOperatorName(context);
    }

    public int getNetworkConnectId(Context context) {
        return DeviceNetInfo.INSTANCE.getNetworkClass(context);
    }

    public Point getScreenSizePxl(Context context) {
        return DeviceNetInfo.INSTANCE.getScreenSize(context);
    }

    public JSONObject getUserTargeting() {
        return DeviceNetInfo.INSTANCE.getTargetingJson();
    }

    public String getAppName() {
        return DeviceNetInfo.INSTANCE.getAppName();
    }

    public String getAppCategories() {
        return DeviceNetInfo.INSTANCE.getAppCategories();
    }

    public String getAppVersion() {
        return DeviceNetInfo.INSTANCE.getAppVersion();
    }

    public JSONObject getDeviceGEO() {
        return DeviceNetInfo.INSTANCE.getLocation2();
    }

    public String getDeviceMake() {
        return DeviceNetInfo.INSTANCE.getBrand();
    }

    public String getDeviceModel() {
        return DeviceNetInfo.INSTANCE.getModel();
    }

    public String getOsVersion() {
        return DeviceNetInfo.INSTANCE.getOsVersion();
    }

    public int getDeviceType() {
        return DeviceNetInfo.INSTANCE.getScreenType();
    }

    public String getBlockedAdCategories() {
        return DeviceNetInfo.INSTANCE.getBlockedCategories();
    }

    // endregion
}
