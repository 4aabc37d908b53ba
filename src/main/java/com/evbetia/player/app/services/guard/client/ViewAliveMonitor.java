/*
 * Keeps the guard monitor alive by pinging it while a view is attached and the monitor has
 * started. start() defers guardMonitorStart to the main looper. Once that call succeeds, pings are
 * posted on the view every PING_INTERVAL, and each successful ping posts the next one. Detaching
 * the view, calling stop(), or a post or ping that throws ends the cycle.
 */
package com.evbetia.player.app.services.guard.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.services.guard.GuardMonitorCommands;
import com.evbetia.player.util.AndroidUtil;

public class ViewAliveMonitor implements IViewAliveMonitor {
    private final ObjectLogger logger;
    private final Handler startMonitorHandler = new Handler(Looper.getMainLooper());
    /**
     * Held as fields so removeCallbacks can match the exact Runnable instances that were posted.
     */
    private final Runnable startMonitorRunnable = this::performMonitorStart;
    private final Runnable pingRunnable = this::ping;
    private final Context context;
    IGuardMonitorServiceClient serviceClient;
    View view;
    /**
     * True only after guardMonitorStart returned normally; cleared by stop() or by a failed start.
     */
    private boolean monitorStarted;

    public ViewAliveMonitor(IGuardMonitorServiceClient serviceClient, Context context) {
        this.serviceClient = serviceClient;
        this.context = AndroidUtil.getApplicationContextOrSelf(context);
        this.logger = new ObjectLogger(AppContext.logger(), "ViewMonitor");
    }

    @Override
    public void start() {
        if (monitorStarted) {
            schedulePingIfReady();
        } else {
            // start the monitor later on the main looper
            startMonitorHandler.removeCallbacks(startMonitorRunnable);
            // Any earlier pending start was removed just above, so repeated calls still produce
            // only one start.
            startMonitorHandler.post(startMonitorRunnable);
        }
    }

    private void performMonitorStart() {
        try {
            serviceClient.guardMonitorStart(context);
            // Set before scheduling, because schedulePingIfReady checks this flag.
            monitorStarted = true;
            schedulePingIfReady();

        } catch (Throwable e) {
            logger.error("error invoking start", e);
            // No ping gets scheduled, and a later stop() skips guardMonitorStop.
            monitorStarted = false;
        }
    }

    @Override
    public void stop() {
        // remove pending actions
        startMonitorHandler.removeCallbacks(startMonitorRunnable);
        // detach view will remove posted callbacks
        // inform if was started
        boolean wasStarted = monitorStarted;
        monitorStarted = false;
        detachView();
        // guardMonitorStop is sent only if a start had succeeded before this stop.
        if (wasStarted) {
            try {
                logger.debug("stopping guard monitor");
                serviceClient.guardMonitorStop(context);
            } catch (Throwable e) {
                logger.error("error invoking stop", e);
            }
        }
    }

    @Override
    public void attachView(View view) {
        // The same view just restarts the ping delay. Passing null while no view is attached also
        // lands here and schedules nothing.
        if (this.view == view) {
            // same view
            schedulePingIfReady();
            return;
        }
        detachView();
        if (view != null) {
            this.view = view;
            schedulePingIfReady();
        }
    }

    @Override
    public void detachView() {
        if (view != null) {
            try {
                // remove pending callbacks
                view.removeCallbacks(pingRunnable);
            } catch (Throwable e) {
                logger.warn("error removing callbacks");
            }
            view = null;
        }
    }

    private void schedulePingIfReady() {
        if (monitorStarted && view != null) {
            try {
                // remove pending pings
                view.removeCallbacks(pingRunnable);
                // schedule ping
                view.postDelayed(pingRunnable, GuardMonitorCommands.PING_INTERVAL);
            } catch (Throwable e) {
                logger.error("error invoking ping", e);
                // Dropping the view halts pings until attachView supplies a view again.
                view = null;
            }
        }
    }

    private void ping() {
        // double check if running
        if (monitorStarted && view != null) {
            try {
                serviceClient.guardMonitorPing(context);
                // schedule future ones
                schedulePingIfReady();
            } catch (Throwable e) {
                logger.error("error invoking ping", e);
                // A failed ping ends the cycle by dropping the view; monitorStarted stays true, so
                // attaching a view resumes pings.
                view = null;
            }
        }
    }
}
