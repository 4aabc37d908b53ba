package com.evbetia.player.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Application base that tracks whether the app is in the foreground
 * using the activity lifecycle callbacks.
 */
public abstract class LifecycleAwareApp extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Starts as FALSE and changes only through setIsAppInForeground.
     */
    private Boolean isAppInForeground = Boolean.FALSE;

    private int startedActivities = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        setIsAppInForeground(Boolean.TRUE);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setIsAppInForeground(Boolean.TRUE);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Started activities are counted, so a stop or destroy arriving after another activity
        // resumed leaves the flag TRUE while any activity is still started.
        setIsAppInForeground(Boolean.FALSE);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        setIsAppInForeground(Boolean.valueOf(startedActivities > 0));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        setIsAppInForeground(Boolean.valueOf(startedActivities > 0));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    /**
     * Sets whether or not the app is in the foreground.
     * @param isAppInForeground true if the app is in the foreground, false otherwise
     */
    public void setIsAppInForeground(Boolean isAppInForeground) {
        this.isAppInForeground = isAppInForeground;
    }

    /**
     * Gets whether or not the app is in the foreground.
     * @return true if the app is in the foreground, false otherwise
     */
    public Boolean getAppInForeground() {
        return isAppInForeground;
    }
}
