/*
 * Reports the player to the monitor on a caller-supplied scheduled executor. Each tick sends full
 * player info if it changed; otherwise a lighter update if that changed; otherwise a play-state
 * status, subject to its own throttling. MonitorPlayerInfo decides what changed and records what
 * was sent, and ReportCollectorClient performs the network calls. Atomic flags let start and stop
 * each take effect once. Stopping queues a last status attempt and then shuts the executor down.
 */
package com.evbetia.player.app.report.monitor;

import com.evbetia.collector.client.ReportCollectorClient;
import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.time.TimeProvider;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public class MonitorUpdateWorker extends Loggable {

    final IAppContext appContext;

    final ReportCollectorClient collectorClient;
    final MonitorPlayerInfo playerInfoManager;

    final AtomicBoolean isTerminated = new AtomicBoolean(false);
    final AtomicBoolean wasStarted = new AtomicBoolean(false);

    final ScheduledExecutorService uploadExecutor;

    /**
     * Delay in ms between the end of one tick and the start of the next; 480000 ms lets a status
     * go out every 8 minutes even if unchanged.
     */
    final long monitorPeriod = 8000L;
    final long monitorUpdateMaxInterval = 480000L;

    /**
     * With these start values, the first elapsed is the full clock reading, so a first status goes
     * out once that exceeds 5 s, or once it exceeds the 480000 ms maximum.
     */
    String lastPlayState = "";
    long lastStateUpdate = 0L;


    public MonitorUpdateWorker(IAppContext appContext, ScheduledExecutorService executorService,
                               ReportCollectorClient collectorClient){
        this.appContext = appContext;

        this.uploadExecutor = executorService;
        this.collectorClient = collectorClient;
        this.playerInfoManager = new MonitorPlayerInfo();
    }

    synchronized public void start(){
        logInfo("starting");
        // A second start, or a start after stop, only logs the warning.
        if (wasStarted.compareAndSet(false, true)){
            if (!isTerminated.get()){
                playerInfoManager.init();

                logInfo("monitor report=" + appContext.getMonitorReportUrl());
                // First tick after 1 s; fixed delay means a slow upload pushes back the next tick
                // instead of overlapping it.
                uploadExecutor.scheduleWithFixedDelay(this::updatePlayerInfoRun,
                        1000L, monitorPeriod, TimeUnit.MILLISECONDS);
                if (isLogDebug()){
                    logDebug("report uploader started");
                }
                return;
            }
        }
        logWarning("already started or terminated");
    }

    public void stop(){
        logDebug("stopping");
        // Calling stop before start still marks the worker terminated, so a later start refuses to
        // schedule.
        if (isTerminated.compareAndSet(false, true)) {
            if (wasStarted.get()) {
                // Queued before shutdown, which still runs already-submitted tasks; it sends only
                // if the throttle allows.
                uploadExecutor.execute(this::updateMonitorStatus);
                uploadExecutor.shutdown();
                return;
            }
        }
        logWarning("already stopped or not started");
    }

    public void updatePlayerInfo() {
        // profile and player info
        IMonitorPlayerInfo nowInfo = playerInfoManager.getLastPlayerInfoIfChanged();
        if (nowInfo != null) {
            if (uploadMonitorData(nowInfo)) {
                playerInfoManager.setLastUploadedPlayerInfo(nowInfo);

                // After an info upload the current update is recorded as sent without uploading
                // it, so a later tick only sends it if it changes.
                IMonitorPlayerUpdate nowUpdate = playerInfoManager.getLastPlayerUpdateIfChanged();
                if (nowUpdate != null)
                    playerInfoManager.setLastUploadedPlayerUpdate(nowUpdate);

                if (isLogTrace())
                    logTrace("uploaded monitor info");
            }
            // On a failed upload lastInfo is unchanged, so the next tick retries the info.
            return;
        }

        // update info
        IMonitorPlayerUpdate nowUpdate = playerInfoManager.getLastPlayerUpdateIfChanged();
        if (nowUpdate != null) {
            if (uploadMonitorData(nowUpdate)) {
                playerInfoManager.setLastUploadedPlayerUpdate(nowUpdate);

                if (isLogTrace())
                    logTrace("uploaded monitor update");
            }
        } else
            // (player status info)
            updateMonitorStatus();
    }

    public void updateMonitorStatus() {
        String newPlayState = playerInfoManager.getPlayerState();
        long elapsed = TimeProvider.elapsedRealtime() - lastStateUpdate;
        // Sends when the state changed and more than 5 s passed, or when more than 480 s passed.
        // Either case applies only after some info has been recorded as uploaded.
        if (((!StringUtils.equals(newPlayState, lastPlayState)
                        && elapsed > 5000L ) ||
                         elapsed > monitorUpdateMaxInterval)
                && playerInfoManager.hasUploadedPlayerInfo()){
            // Stamped before the request so failed attempts are throttled too.
            lastStateUpdate = TimeProvider.elapsedRealtime();
            String error = null;
            try {
                error = collectorClient.updateMonitorStatus(appContext.getMonitorReportUrl(), newPlayState);
                if (error == null) {
                    lastPlayState = newPlayState;
                    if (isLogTrace())
                        logTrace("sent monitor status '" + newPlayState + "'");
                } else {
                    // "error" differs from any real state, so a retry follows. Adding 60000 moves
                    // it later: a failure at time t allows the next try after t + 65 s.
                    lastPlayState = "error";
                    lastStateUpdate += 60000L;

                    // This response makes the next tick upload full info. Any other error is
                    // thrown into the catch, which adds 10 s more, so the next try comes after t +
                    // 75 s.
                    if (error.equals("monitor.info.request")) {
                        if (isLogTrace())
                            logTrace("monitor upload returned MONITOR_REQUEST_INFO, set info to forced");
                        playerInfoManager.setInfoForced(true);
                    } else
                        throw new Exception("unexpected status update response " + error);
                }
            } catch (Exception ex) {
                lastStateUpdate += 10000L;
                logClientError("error updating monitor player status ", ex);
            }
        } else if (isLogTrace() && !StringUtils.equals(newPlayState, lastPlayState))
            logTrace("monitor status change is in update delta, skipping (" + lastPlayState + "->"+newPlayState+")");
    }

    /**
     * Returns true only when the upload call throws nothing. IO errors are logged, with their
     * cause chain, at debug level only once server time is known.
     */
    private boolean uploadMonitorData(IMonitorPlayerUpdate monitorInfo){
        try {
            collectorClient.uploadMonitorInfoData(appContext.getMonitorReportUrl(), monitorInfo);
            return true;
        } catch (IOException ex){
            if (TimeProvider.DEFAULT_TIME_PROVIDER.hasServerTime()) {

                // Concatenating with an empty string turns a null message into "null" instead of
                // failing.
                String message = "" + ex.getMessage();
                Throwable cause = ex.getCause();
                while (cause != null) {
                    message += ", " + cause.getMessage();
                    cause = cause.getCause();
                }
                logDebug("io ERROR uploading player info in uploadMonitorData: " + message);
            }
        } catch (Exception e) {
            logClientError("error uploading player info ", e);
        }
        return false;
    }

    /**
     * Catching every Throwable keeps the periodic schedule alive, since a task that throws under
     * scheduleWithFixedDelay never runs again.
     */
    private void updatePlayerInfoRun() {
        try {
            Platform.INSTANCE.setThreadTrafficStatsTag(6);
            updatePlayerInfo();
        } catch (Throwable error) {
            logClientError("error sending player info", error);
        }
    }

    /**
     * Without debug logging only the message and the exception's string form are logged; with it,
     * the full throwable.
     */
    private void logClientError(String msg, Throwable err){
        if (!isLogDebug())
            logError(msg + " " + err);
        else
            logError(msg, err);
    }

}
