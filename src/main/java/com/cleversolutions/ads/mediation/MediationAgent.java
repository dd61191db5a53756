/*
 * Base class for one ad from one network, adding load and show bookkeeping to AgentRequestState.
 * beginRequest clears the message and calls the subclass's requestAd, which answers through
 * onAdLoaded or onAdFailedToLoad; these set adLoaded and tell the LoadCallbacks. show stores the
 * AdCallback, changes the status and calls showAd; the event methods forward to that callback, and
 * a close or show failure runs freeAgent, which disposes the ad and hands the agent back when its
 * manager is a waterfall. Logging goes through the MediationLogger set by initManager.
 */
package com.cleversolutions.ads.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.AdsSettings;
import com.cleversolutions.ads.android.CAS;
import com.cleversolutions.basement.CASHandler;
import com.cleversolutions.internal.ContextService;
import com.cleversolutions.internal.ServiceLocator;
import com.cleversolutions.internal.mediation.AgentRequestState;
import com.cleversolutions.internal.mediation.LoadCallbacks;
import com.cleversolutions.internal.mediation.MediationInfoData;
import com.cleversolutions.internal.mediation.MediationLogger;
import com.cleversolutions.internal.waterfall.MediationWaterfall;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * One ad of one network: loads it, shows it and reports its events.
 */
public abstract class MediationAgent extends AgentRequestState {
    /**
     * -1 until setIndex gives the agent its place.
     */
    private int index = -1;
    private double cpm = -1.0;
    private String message = "";
    private int priceAccuracy = 0;
    private boolean adLoaded = false;
    private MediationLogger manager;
    private MediationInfoData networkInfo;
    private LoadCallbacks loadListener;
    private AdCallback contentListener;

    public abstract void requestAd();

    public abstract void showAd();

    /**
     * Must run before logging, getNetwork or the waterfall hand-off in freeAgent can work; adType
     * is not kept.
     */
    public void initManager(AdType adType, MediationLogger manager, double cpm, MediationInfoData info) {
        this.manager = manager;
        this.cpm = cpm;
        this.networkInfo = info;
    }

    // region Fields

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public double getCpm() {
        return cpm;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getPriceAccuracy() {
        return priceAccuracy;
    }

    public void setPriceAccuracy(int priceAccuracy) {
        this.priceAccuracy = priceAccuracy;
    }

    public LoadCallbacks getLoadListener() {
        return loadListener;
    }

    public void setLoadListener(LoadCallbacks loadListener) {
        this.loadListener = loadListener;
    }

    public AdCallback getContentListener() {
        return contentListener;
    }

    public String getNetwork() {
        return networkInfo == null ? "" : networkInfo.getNet();
    }

    public String getVersionInfo() {
        return "";
    }

    public boolean isDemo() {
        return networkInfo != null && networkInfo.isDemo();
    }

    public AdsSettings getAdSettings() {
        return CAS.settings;
    }

    public ContextService getContextService() {
        return ServiceLocator.INSTANCE.getContextService();
    }

    public Context getContext() {
        // Prefers the manager's context, else the context service's Activity or Application.
        Context context = manager == null ? null : manager.getContext();
        return context == null ? getContextService().getContext() : context;
    }

    public Activity findActivity() {
        // getActivity throws ActivityNotFoundException when the Activity is gone or finishing.
        return getContextService().getActivity();
    }

    // endregion
    // region State

    public boolean isAdCached() {
        return adLoaded;
    }

    public boolean isAdReady() {
        return isAdCached();
    }

    public boolean isAdReadyMainThread() {
        return true;
    }

    public boolean isShowWithoutNetwork() {
        return true;
    }

    /**
     * Asks {@link #isAdReadyMainThread()} on the main thread and waits for its answer.
     */
    public boolean checkAdReadyMainThread() {
        // On the main thread it answers directly: posting and waiting there would block the thread
        // that has to run the task.
        if (Looper.myLooper() == Looper.getMainLooper()) return isAdReadyMainThread();
        FutureTask<Boolean> task = new FutureTask<>(this::isAdReadyMainThread);
        CASHandler.INSTANCE.post(task);
        try {
            // Waits at most one second; a timeout, an interruption or an exception from
            // isAdReadyMainThread all give false.
            return task.get(1, TimeUnit.SECONDS);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void beginRequest() {
        super.beginRequest();
        // Clears the previous failure text before the subclass requests.
        message = "";
        requestAd();
    }

    @Override
    public void onRequestSuccess() {
        super.onRequestSuccess();
        // The listener hears of the load only after the base state records success.
        if (loadListener != null) loadListener.onLoaded(this);
    }

    // endregion
    // region Main thread

    public void onRequestMainThread() {
    }

    public void requestMainThread() {
        CASHandler.INSTANCE.main(() -> {
            try {
                onRequestMainThread();
            } catch (Throwable e) {
                // A failure in the subclass's main-thread request becomes a load failure; without
                // a message, toString of the exception is used.
                onAdFailedToLoad(e.getMessage() == null ? e.toString() : e.getMessage());
            }
        });
    }

    public void onDestroyMainThread(Object target) {
    }

    public void destroyMainThread(Object target) {
        // A null target is skipped without posting.
        if (target == null) return;
        CASHandler.INSTANCE.main(() -> {
            try {
                onDestroyMainThread(target);
            } catch (Throwable e) {
                warning("Destroy failed: " + e);
            }
        });
    }

    // endregion
    // region Lifecycle

    public void disposeAd() {
        adLoaded = false;
    }

    public void safeDisposeAd() {
        try {
            disposeAd();
        } catch (Throwable e) {
            warning("Dispose failed: " + e);
        }
    }

    /**
     * Shows the loaded ad and sends its events to the listener.
     */
    public void show(AdCallback listener) {
        contentListener = listener;
        // The status changes before showAd, so it is already set when showAd throws and showFailed
        // runs.
        setCurrStatus(7);
        try {
            showAd();
        } catch (Throwable e) {
            showFailed(e.toString());
        }
    }

    /**
     * Frees the agent after it was shown: the waterfall creates a new one in its place.
     */
    protected void freeAgent() {
        // The callback is dropped first, so events the network sends after freeing reach no one.
        contentListener = null;
        setCurrStatus(8);
        safeDisposeAd();
        // Only a waterfall manager takes the agent back; other managers just see it disposed.
        if (manager instanceof MediationWaterfall) ((MediationWaterfall) manager).tryFreeAgent(this);
    }

    // endregion
    // region Events

    public void onAdLoaded() {
        // adLoaded is set first, so the load listener notified by onRequestSuccess sees isAdCached
        // true.
        adLoaded = true;
        onRequestSuccess();
    }

    public void onAdFailedToLoad(String message) {
        onAdFailedToLoad(message, -1f);
    }

    /**
     * @param retryInSec the delay before the next request, or a negative value to back off.
     */
    public void onAdFailedToLoad(String message, float retryInSec) {
        adLoaded = false;
        this.message = message == null ? "" : message;
        log("Failed to load: " + this.message);
        // Seconds become milliseconds, e.g. 2.5 gives 2500; any negative delay is passed as -1.
        onRequestFailed(retryInSec < 0f ? -1L : (long) (retryInSec * 1000L), 3);
        if (loadListener != null) loadListener.onFailedToLoad(this);
    }

    public void onAdShown() {
        log("Shown");
        if (contentListener != null) contentListener.onShown();
        if (loadListener != null) loadListener.onAgentUpdated(this);
    }

    public void onAdClicked() {
        if (contentListener != null) contentListener.onClicked();
    }

    public void onAdCompleted() {
        if (contentListener != null) contentListener.onComplete();
    }

    public void onAdClosed() {
        log("Closed");
        // The callback is kept before freeAgent clears the field, so onClosed still reaches the
        // caller.
        AdCallback listener = contentListener;
        freeAgent();
        if (listener != null) listener.onClosed();
    }

    public void showFailed(String message) {
        warning("Show failed: " + message);
        AdCallback listener = contentListener;
        // As in onAdClosed, the callback is saved before freeAgent clears it.
        freeAgent();
        if (listener != null) listener.onShowFailed(message);
    }

    // endregion
    // region Log

    public void log(String message) {
        log(message, false);
    }

    public void log(String message, boolean debug) {
        // Nothing is logged before initManager sets the manager.
        if (manager != null) manager.log("[" + getNetwork() + "] " + message, debug);
    }

    public void warning(String message) {
        if (manager != null) manager.logWarning("[" + getNetwork() + "] " + message);
    }

    // endregion
}
