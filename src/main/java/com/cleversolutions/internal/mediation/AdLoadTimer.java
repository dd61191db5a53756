/*
 * Watches one agent's request at a time: start posts itself for 30 seconds on the main looper,
 * then begins the request, and cancel removes the post and forgets the agent. If the delay ends
 * first, run marks the agent timed out, warns and tells its load listener of a failure.
 */
package com.cleversolutions.internal.mediation;

import android.os.Handler;
import android.os.Looper;

import com.cleversolutions.ads.mediation.MediationAgent;

/**
 * Begins an agent's request and times it out when it is not answered in time.
 */
public final class AdLoadTimer implements Runnable {
    public static final long LOAD_TIMEOUT = 30000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediationAgent agent;

    public MediationAgent getAgent() {
        return agent;
    }

    public void setAgent(MediationAgent agent) {
        this.agent = agent;
    }

    public void start() {
        MediationAgent target = agent;
        if (target == null) return;
        // Removes a pending timeout so a restart leaves only one.
        handler.removeCallbacks(this);
        handler.postDelayed(this, LOAD_TIMEOUT);
        try {
            target.beginRequest();
        } catch (Throwable e) {
            cancel();
            // A throwing request stops the timer before the exception goes back to the caller.
            throw e;
        }
    }

    public boolean isWaiting(MediationAgent agent) {
        return agent != null && agent == this.agent;
    }

    public void cancel() {
        handler.removeCallbacks(this);
        agent = null;
    }

    @Override
    public void run() {
        MediationAgent target = agent;
        if (target == null) return;
        target.onRequestTimeout();
        target.warning("Load timeout");
        LoadCallbacks listener = target.getLoadListener();
        if (listener != null) listener.onFailedToLoad(target);
    }
}
