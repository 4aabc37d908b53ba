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

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) {
        setIsAppInForeground(Boolean.TRUE);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setIsAppInForeground(Boolean.TRUE);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The flag follows the most recent callback from any activity; started activities are not
        // counted. A stop or destroy arriving after another activity resumed leaves it FALSE.
        setIsAppInForeground(Boolean.FALSE);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        setIsAppInForeground(Boolean.FALSE);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        setIsAppInForeground(Boolean.FALSE);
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
