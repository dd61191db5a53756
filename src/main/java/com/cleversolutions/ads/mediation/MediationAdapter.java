/*
 * Connects one ad network's SDK to the mediation: it tracks the SDK's init state, queues listeners
 * waiting for init and offers factory methods for agents per ad type. initialize runs only from
 * the not-started state, checks getVerifyError, then calls the subclass's initMain, which must
 * later lead to onInitialized, directly or through onInitializeDelayed. onInitialized sets the
 * final state and notifies and drops the queued listeners. The agent factories throw
 * NotImplementedError unless a subclass overrides them.
 */
package com.cleversolutions.ads.mediation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.cleversolutions.ads.AdSize;
import com.cleversolutions.ads.AdsSettings;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.ads.bidding.BiddingUnit;
import com.cleversolutions.internal.ContextService;
import com.cleversolutions.internal.ServiceLocator;
import com.cleversolutions.internal.mediation.MediationManager;

import java.util.ArrayList;

import kotlin.NotImplementedError;

/**
 * The bridge to one ad network: initialises its SDK and creates its agents.
 */
public abstract class MediationAdapter {
    // States: 0 ready, 1 initializing, 3 failed, 4 not started
    private int state = 4;
    /**
     * Network name; it prefixes every log and warning line.
     */
    private final String net;
    private String appID = "";
    private String userID = "";
    // eCPM for banner, interstitial and rewarded
    private final float[] adTypeECPM = new float[3];
    private final ArrayList<MediationInitListener> initListeners = new ArrayList<>();

    public MediationAdapter(String net) {
        this.net = net;
    }

    public String getNet() {
        return net;
    }

    public int getState() {
        return state;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getUserID() {
        return userID;
    }

    public float[] getAdTypeECPM() {
        return adTypeECPM;
    }

    public AdsSettings getSettings() {
        return CAS.settings;
    }

    public ContextService getContextService() {
        return ServiceLocator.INSTANCE.getContextService();
    }

    public boolean isDemoAdMode() {
        return MediationManager.INSTANCE.getSettings().getDemo();
    }

    public String getVersionAndVerify() {
        return "";
    }

    public String getRequiredVersion() {
        return "";
    }

    public String getAdapterVersion() {
        return getRequiredVersion();
    }

    public String getVerifyError() {
        return "";
    }

    /**
     * The value the app sets for the key in its manifest's meta-data, or null.
     */
    public String getMetaData(String key) {
        // Any failure, such as an unset context service or an unknown package, yields null instead
        // of an exception.
        try {
            Context context = getContextService().getContext();
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData == null) return null;
            Object value = metaData.get(key);
            // Non-string values are converted, so an integer 5 in the manifest comes back as "5".
            return value == null ? null : value.toString();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads a public static field of the network's SDK, or "" when it is not there.
     */
    public String getConstValue(String className, String fieldName) {
        try {
            // get(null) reads a static field; a missing class, a missing or non-public field, or
            // an instance field ends in the catch and gives "".
            return String.valueOf(Class.forName(className).getField(fieldName).get(null));
        } catch (Throwable e) {
            return "";
        }
    }

    public void prepareSettings(MediationInfo info) {
    }

    protected abstract void initMain() throws Exception;

    public void initialize() {
        // Only state 4 goes on, so calls during or after an init, even a failed one, do nothing.
        if (state != 4) return;
        // Set before verification so a call to initialize from inside initMain returns at once.
        state = 1;
        String error = getVerifyError();
        if (error != null && !error.isEmpty()) {
            onInitialized(false, error);
            return;
        }
        try {
            // The state stays 1 until the subclass calls onInitialized.
            initMain();
        } catch (Throwable e) {
            // Exceptions thrown synchronously by initMain count as a failed init with the
            // exception text.
            onInitialized(false, e.toString());
        }
    }

    public void subscribeOnInit(MediationInitListener listener) {
        if (!initListeners.contains(listener)) initListeners.add(listener);
    }

    public void onInitialized(boolean success, String error) {
        if (success) {
            state = 0;
            log("Initialized");
        } else {
            state = 3;
            warning("Initialization failed: " + error);
        }
        // The copy is taken and the list cleared before notifying, so a listener can subscribe
        // again during its callback without disturbing the loop.
        ArrayList<MediationInitListener> listeners = new ArrayList<>(initListeners);
        initListeners.clear();
        for (MediationInitListener listener : listeners) {
            listener.onMediationInitialized(this);
        }
    }

    /**
     * The SDK finishes its initialization later than its own callback: complete it on the next main loop.
     */
    public void onInitializeDelayed() {
        // Posted to the main handler, the completion runs only after the current main-thread
        // message has finished.
        com.cleversolutions.basement.CASHandler.INSTANCE.post(() -> onInitialized(true, ""));
    }

    public void onDebugModeChanged(boolean debug) {
    }

    public void onMuteAdSoundsChanged(boolean muted) {
    }

    public MediationBannerAgent initBanner(MediationInfo info, AdSize size) throws Exception {
        throw new NotImplementedError();
    }

    public MediationBannerAgent initBanner(MediationInfo info) throws Exception {
        throw new NotImplementedError();
    }

    public MediationAgent initInterstitial(MediationInfo info) throws Exception {
        throw new NotImplementedError();
    }

    public MediationAgent initRewarded(MediationInfo info) throws Exception {
        throw new NotImplementedError();
    }

    public BiddingUnit initBidding(int type, MediationInfo info, AdSize size) {
        return null;
    }

    public void log(String message) {
        // Debug lines appear only when the global debug mode is on; warnings below are always
        // logged.
        if (CAS.settings.getDebugMode()) Log.d("CAS", "[" + net + "] " + message);
    }

    public void warning(String message) {
        Log.w("CAS", "[" + net + "] " + message);
    }
}
