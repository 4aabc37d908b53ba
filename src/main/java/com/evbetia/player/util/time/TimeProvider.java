/*
 * Keeps a device clock anchored to a server timestamp. setServerTime records a server time
 * together with the device's elapsed-real-time counter at that moment, and getCurrentServerTime
 * extrapolates from that pair. getCurrentTime returns the system clock, but validateCurrentTime
 * replaces it with the extrapolated server time when the clock has moved back more than 20 seconds
 * or runs far ahead. checkServerTime reads the server's Date header with a HEAD request when no
 * server time is known yet, and waitForServerTime polls until one arrives. One shared instance,
 * DEFAULT_TIME_PROVIDER, backs the static helpers, and the anchor fields are guarded by the
 * instance lock.
 */
package com.evbetia.player.util.time;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.update.Http;
import com.evbetia.player.platform.Platform;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class TimeProvider {

    /**
     * 30*24*3600 = 2,592,000 is still an int; multiplying by 1000L does the last step in long,
     * giving 2,592,000,000 ms.
     */
    public final static long THIRTY_DAYS_MILLIS = 30 * 24 * 3600 * 1000L;
    public static TimeProvider DEFAULT_TIME_PROVIDER = new TimeProvider();

    /**
     * Server time in ms at the last sync, paired with elapsedRealtime at that same moment; a
     * server time of zero means no sync has happened, and the methods here test for that.
     */
    public long serverUpdatedTime = 0;
    public long serverTimeDeviceElapsed = 0;
    /**
     * Makes checkServerTime log its offline warning once for the life of the instance, because
     * nothing clears the flag.
     */
    public volatile boolean checkErrorReported = false;

    public synchronized long getCurrentTime() {
        return validateCurrentTime(System.currentTimeMillis());
    }

    public synchronized long getCurrentServerTime() {
        // we execute it only when we have server time
        if (serverUpdatedTime > 0) {
            // Example: synced to 1,000,000 when elapsed time was 5,000; at elapsed time 8,000 this
            // returns 1,003,000.
            return serverUpdatedTime + elapsedRealtime() - serverTimeDeviceElapsed;
        }

        return 0;
    }

    public long getActiveTime() {
        return Platform.INSTANCE.getActiveTime();
    }

    public static long elapsedRealtime() {
        return Platform.INSTANCE.elapsedRealtime();
    }

    /**
     * Long.MAX_VALUE serves as a 'never' marker: when it is passed in, it comes back unchanged
     * instead of as a large negative difference.
     */
    public static long elapsedDiff(long elapsedSometimeAgo) {
        return elapsedSometimeAgo < Long.MAX_VALUE
                ? elapsedRealtime() - elapsedSometimeAgo
                : Long.MAX_VALUE;
    }

    public static long getUptime() {
        return Platform.INSTANCE.elapsedRealtime();
    }

    public static long currentTimeMillis() {
        return getProvider().getCurrentTime();
    }

    public static long serverCurrentTimeMillis() {
        return getProvider().getCurrentServerTime();
    }

    public static TimeProvider getProvider() {
        return DEFAULT_TIME_PROVIDER;
    }

    /**
     * Runs with the lock held when called from getCurrentTime, and it may move the sync anchor
     * forward, so it can change state as well as return a value.
     */
    public long validateCurrentTime(long currentTime) {

        // just make sure time is correct
        if (serverUpdatedTime > 0) {
            // A negative timeFix means the clock reads earlier than the last server time. Example:
            // server 1,000,000 and clock 970,000 give -30,000, which is below -20,000, so the
            // expected server time is returned.
            long timeFix = currentTime - serverUpdatedTime;

            // clock is behind the last server time or far ahead of it
            if (timeFix < -20 * 1000 || timeFix > THIRTY_DAYS_MILLIS) {
                // expected server time
                long expectedServerTime = elapsedRealtime() - serverTimeDeviceElapsed + serverUpdatedTime;

                // time has been moved back more than 20 seconds, use expected time
                if (timeFix < -20 * 1000) {
                    currentTime = expectedServerTime;
                } else if (timeFix > THIRTY_DAYS_MILLIS) {

                    // if the clock is too far ahead of the expected time, use expected time
                    if (currentTime - expectedServerTime > THIRTY_DAYS_MILLIS * 2) {
                        // Only a clock more than 60 days past the extrapolated time is replaced;
                        // between 30 and 60 days ahead, the system value is still returned.
                        currentTime = expectedServerTime;
                    }

                    // re-sync serverTime with elapsedDeviceTime - but this is not exactly precise
                    long elapsedRealtimeAbs = elapsedRealtime();
                    // Moves the anchor to now by adding the elapsed time since the last sync, so
                    // later timeFix values are measured from a more recent server time.
                    serverUpdatedTime += elapsedRealtimeAbs - serverTimeDeviceElapsed;
                    serverTimeDeviceElapsed = elapsedRealtimeAbs;
                }
            }
        }

        return currentTime;
    }

    public void setServerTime(long timeInMillis) {
        setServerTime(timeInMillis, System.currentTimeMillis());
    }

    /**
     * A time of zero or less is ignored and leaves any earlier sync intact; the logged skew is the
     * server time minus a fresh local reading.
     */
    public synchronized void setServerTime(long timeInMillis, long localTimeMillis) {
        if (timeInMillis > 0) {
            serverUpdatedTime = timeInMillis;
            serverTimeDeviceElapsed = elapsedRealtime();

            AppContext.logger().info(this, "online, server time was updated, clock skew=" +
                    (timeInMillis - System.currentTimeMillis()));
        }
    }

    public synchronized boolean hasServerTime() {
        return serverUpdatedTime != 0;
    }

    /**
     * true if server time is known, fetching it from the server url if needed
     */
    public boolean checkServerTime(IAppContext context) {
        // This check runs outside the lock so the network call does not hold it; the field is read
        // again under the lock below because another thread may have synced in the meantime.
        if (getServerUpdatedTime() == 0) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(context.getServerUrl(""));
                conn = Http.openConnection(url);
                conn.setRequestMethod("HEAD");
                conn.connect();
                // getDate returns 0 when the response has no Date header; that case is turned into
                // an exception so it takes the failure path.
                long t = conn.getDate();
                if (t == 0) {
                    throw new Exception("no date returned");
                }
                synchronized (this) {
                    if (serverUpdatedTime == 0) {
                        setServerTime(conn.getDate());
                    }
                }

                context.getLogger().info(this, "online, server time was updated");
                return true;
            } catch (Throwable ex) {
                // Any failure, including a malformed URL or a connection error, ends up here, and
                // the method returns false.
                if (!checkErrorReported) {
                    context.getLogger().warn(this, "can't get server time, application is offline " + ex);
                    checkErrorReported = true;
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return false;
        }

        return true;
    }

    /**
     * waits until server time is known, the timeout elapses or the check
     * callable returns true
     */
    public boolean waitForServerTime(IAppContext context, long timeToWaitInMillis, Callable<Boolean> errorOnTimeout) {
        long t1 = System.nanoTime();
        long t2 = System.nanoTime();

        // Milliseconds to nanoseconds: 5,000 ms becomes 5,000,000,000 ns.
        long maxTimeWait = timeToWaitInMillis * 1000000L; // convert to nanos
        checkServerTime(context);
        // Each pass sleeps 500 ms, so the timeout is checked in roughly half-second steps and can
        // be overshot by up to one sleep plus the check.
        while (getServerUpdatedTime() == 0) {

            // just wait for a bit
            if (System.nanoTime() - t1 > maxTimeWait) {
                return false;
            }

            // Once 20 seconds have passed since t2 was taken at the start, each later pass that
            // still lacks a server time calls checkServerTime again.
            try {
                Thread.sleep(500);
                // we didn't get here time - try to contact server
                if (getServerUpdatedTime() == 0 && (System.nanoTime() - t2 > 20 * 1000000000L)) {
                    checkServerTime(context);
                }
            } catch (Exception ex) {
                // An interrupt during the sleep ends the wait with false.
                return false;
            }

            try {
                // If errorOnTimeout returns true, the wait ends with false; an exception from it
                // is rethrown unchecked.
                if (errorOnTimeout.call()) {
                    return false;
                }
            } catch (Exception ex) {
                throw new RuntimeException("unexpected check exception", ex);
            }
        }

        return getServerUpdatedTime() != 0;
    }

    public synchronized long getServerUpdatedTime() {
        return serverUpdatedTime;
    }

}
