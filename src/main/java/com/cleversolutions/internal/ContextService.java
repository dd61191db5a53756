/*
 * Holds the current Activity weakly and its Application strongly. getActivity throws when the
 * Activity has been collected or is finishing; getContext falls back to the Application instead.
 */
package com.cleversolutions.internal;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * The app's current Activity and its Application.
 */
public final class ContextService {
    private final WeakReference<Activity> activityRef;
    private final Application application;

    public ContextService(Activity activity) {
        activityRef = new WeakReference<>(activity);
        // Taken at construction, so the Application stays available after the Activity is
        // collected.
        application = activity.getApplication();
    }

    public Activity getActivity() {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing())
            throw new ActivityNotFoundException("No active Activity");
        return activity;
    }

    public Context getContext() {
        Activity activity = activityRef.get();
        return activity == null ? application : activity;
    }

    public Application getApplication() {
        return application;
    }
}
