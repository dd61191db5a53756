/*
 * Banner form of the agent: the subclass supplies the View through getView, and this class shows,
 * hides and detaches it, builds centered layout params from the size and maps the size to a
 * loaded-size index. showAd makes the View visible and reports it shown. onRefreshed detaches and
 * frees the agent and returns the refresh interval that BannerController uses for its next timer.
 */
package com.cleversolutions.ads.mediation;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.cleversolutions.ads.AdSize;
import com.cleversolutions.internal.mediation.MediationManager;

/**
 * A banner ad: its View, its size and its refresh.
 */
public abstract class MediationBannerAgent extends MediationAgent {
    /**
     * When false, BannerController posts no refresh timer for this banner.
     */
    private final boolean refreshable;
    private AdSize size = AdSize.BANNER;
    // 0 banner 320x50, 1 leaderboard 728x90, 2 medium rectangle 300x250
    private int loadedSizeIndex = 0;
    private boolean refreshTimerPause = false;

    public MediationBannerAgent() {
        this(true);
    }

    /**
     * @param refreshable false when the network refreshes the banner itself.
     */
    public MediationBannerAgent(boolean refreshable) {
        this.refreshable = refreshable;
    }

    public View getView() {
        return null;
    }

    public boolean isRefreshable() {
        return refreshable;
    }

    public AdSize getSize() {
        return size;
    }

    public void setSize(AdSize size) {
        this.size = size;
    }

    public int getLoadedSizeIndex() {
        return loadedSizeIndex;
    }

    public void validateSize() {
        // Any other size, custom ones included, maps to 0.
        if (size == AdSize.LEADERBOARD) loadedSizeIndex = 1;
        else if (size == AdSize.MEDIUM_RECTANGLE) loadedSizeIndex = 2;
        else loadedSizeIndex = 0;
    }

    public ViewGroup.LayoutParams createLayoutParams() {
        Context context = getContext();
        // Pixel size for the current context, centered in a FrameLayout parent.
        return new FrameLayout.LayoutParams(size.widthPixels(context), size.heightPixels(context), Gravity.CENTER);
    }

    public boolean isRefreshTimerPause() {
        return refreshTimerPause;
    }

    public void setRefreshTimerPause(boolean pause) {
        refreshTimerPause = pause;
    }

    public void onAdWrongSize() {
        onAdFailedToLoad("Not supported size " + size);
    }

    @Override
    public void requestAd() {
        // Each new request clears a pause left by the previous banner.
        refreshTimerPause = false;
    }

    @Override
    public void showAd() {
        resume();
        onAdShown();
    }

    public void resume() {
        View view = getView();
        if (view != null) view.setVisibility(View.VISIBLE);
    }

    public void hideAd() {
        View view = getView();
        if (view != null) view.setVisibility(View.GONE);
    }

    public void detachView() {
        View view = getView();
        if (view == null) return;
        ViewParent parent = view.getParent();
        // A View that still has a parent cannot be added to another one; Android throws
        // IllegalStateException.
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
    }

    /**
     * The shown banner is replaced by a new one.
     *
     * @return the seconds until the next refresh.
     */
    public float onRefreshed() {
        detachView();
        freeAgent();
        // Seconds; BannerController multiplies the value by 1000 for its timer.
        return MediationManager.INSTANCE.getSettings().getBannerRefresh();
    }
}
