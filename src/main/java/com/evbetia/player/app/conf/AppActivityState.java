/*
 * Serves as app-wide lifecycle callbacks that keep a weak reference to the activity most recently
 * created or resumed. Holding that reference never keeps an activity in memory, and
 * getRecentActivity returns null once the activity is destroyed or collected.
 */
package com.evbetia.player.app.conf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the most recently resumed activity of the app.
 */
public class AppActivityState implements Application.ActivityLifecycleCallbacks {
    /**
     * volatile so that a swap made in a callback is seen by readers on other threads. Each update
     * replaces the whole reference rather than changing it.
     */
    private volatile WeakReference<Activity> recentActivity = new WeakReference<>(null);

    public Activity getRecentActivity() {
        return recentActivity.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        recentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        recentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the reference only when the destroyed activity is still the recent one, so an
        // activity recorded after it stays.
        if (recentActivity.get() == activity)
            recentActivity = new WeakReference<>(null);
    }
}
