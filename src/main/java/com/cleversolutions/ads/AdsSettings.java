/*
 * Holds the app's privacy, sound, analytics and debug choices in one mutable object. The debug and
 * mute setters pass a real change on to the MediationManager. The other setters only store the
 * value.
 */
package com.cleversolutions.ads;

import com.cleversolutions.internal.mediation.MediationManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's privacy and debug settings, read by every network adapter.
 */
public final class AdsSettings {
    // 0 - undefined, 1 - consent given, 2 - no consent
    private int userConsent = 0;
    // 0 - undefined, 1 - opt out of sale, 2 - sale allowed
    private int ccpaStatus = 0;
    // 0 - not set, 1 - children, 2 - not children
    private int taggedAudience = 0;
    private boolean debugMode = false;
    private boolean mutedAdSounds = false;
    private boolean analyticsCollectionEnabled = true;
    private final Set<String> testDeviceIDs = new HashSet<>();

    public int getUserConsent() {
        return userConsent;
    }

    /**
     * There is no range check, so any int is stored, including values outside the listed codes.
     */
    public void setUserConsent(int userConsent) {
        this.userConsent = userConsent;
    }

    public int getCcpaStatus() {
        return ccpaStatus;
    }

    public void setCcpaStatus(int ccpaStatus) {
        this.ccpaStatus = ccpaStatus;
    }

    public int getTaggedAudience() {
        return taggedAudience;
    }

    public void setTaggedAudience(int taggedAudience) {
        this.taggedAudience = taggedAudience;
    }

    public boolean getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        // Setting the current value again returns early, so the manager hears only real changes:
        // true, true, false sends two notices.
        if (this.debugMode == debugMode) return;
        this.debugMode = debugMode;
        MediationManager.INSTANCE.onDebugModeChanged(debugMode);
    }

    public boolean getMutedAdSounds() {
        return mutedAdSounds;
    }

    public void setMutedAdSounds(boolean mutedAdSounds) {
        // Same rule as debug mode: an unchanged value sends no notice.
        if (this.mutedAdSounds == mutedAdSounds) return;
        this.mutedAdSounds = mutedAdSounds;
        MediationManager.INSTANCE.onMuteAdSoundsChanged(mutedAdSounds);
    }

    public boolean getAnalyticsCollectionEnabled() {
        return analyticsCollectionEnabled;
    }

    public void setAnalyticsCollectionEnabled(boolean analyticsCollectionEnabled) {
        // Stored without any notice to the manager.
        this.analyticsCollectionEnabled = analyticsCollectionEnabled;
    }

    /**
     * Returns the live set, so callers add and remove test device ids on it directly.
     */
    public Set<String> getTestDeviceIDs() {
        return testDeviceIDs;
    }
}
