/*
 * Builds the indicator color, clock label and detail text that describe the play sync clock for
 * the debug overlay. getDebugRenderData takes one snapshot of the clock info. A null snapshot
 * means sync is off, which gives red and a label built from the local time. Otherwise the update
 * state and how recently the clock was received pick the color and suffix.
 */
package com.evbetia.player.app.conf;

import android.graphics.Color;

import com.evbetia.player.util.NTPClock;
import com.evbetia.player.util.ntp.ClockTime;

import org.apache.commons.lang3.time.FastDateFormat;

public class PlaySyncRtDebugData {

    public final int indicatorColor;
    public final String clockLabel, detailText;
    /**
     * FastDateFormat is thread-safe, so one static instance serves all callers.
     */
    public static final FastDateFormat timeFormat = FastDateFormat.getInstance("HH:mm:ss.SSS");

    public PlaySyncRtDebugData(int indicatorColor, String clockLabel, String detailText) {
        this.indicatorColor = indicatorColor;
        this.clockLabel = clockLabel;
        this.detailText = detailText;
    }

    public static PlaySyncRtDebugData getDebugRenderData(long startTime, long currentTime, PlaySyncClock clock) {
        NTPClock.ClockInfo clockInfo = clock.getClockInfo();
        String clockLabel, detailText = "";
        int indicatorColor = Color.RED;

        if (clockInfo != null) {
            ClockTime clockTime = clockInfo.getClock();
            String logSuffix;
            if (clock.isClockUpdated()) {
                // The clock counts as current while the time since it was received is at most
                // twice the refresh interval. For example, an interval of 60000 allows up to
                // 120000.
                boolean isCurrent = clockTime.getSinceReceived() <= 2L * clock.getClockRefreshInterval();
                if (clockTime.isReceivedOnline()) {
                    // Online-current shows green and online-outdated shows yellow. Offline
                    // uses 0xFFFB9101 when current and 0xFFFFC0CB when not.
                    indicatorColor = isCurrent ? Color.GREEN : Color.YELLOW;
                    logSuffix = isCurrent ? "NTP" : "NTP, outdated";
                } else {
                    indicatorColor = isCurrent ? 0xFFFB9101 : 0xFFFFC0CB;
                    logSuffix = isCurrent ? "OFFLINE" : "OFFLINE, outdated";
                }
            } else {
                // A clock that is enabled but not updated keeps the red indicator.
                logSuffix = clockTime.isInitialized() ? "OUTDATED" : "NO SYNC";
            }
            clockLabel = timeFormat.format(startTime) + " (" + logSuffix + ")";
            // The diff is current minus start, with "+" only when positive. For example, start
            // 1000 and current 1250 give "+250". The last sync time is the clock time minus the
            // time since it was received.
            detailText = "local time " + timeFormat.format(currentTime) + ", diff " +
                    (currentTime > startTime ? "+" : "") + (currentTime - startTime) +
                    ", last sync " + timeFormat.format(clockInfo.getTime() - clockInfo.clock.getSinceReceived());
        } else {
            clockLabel = timeFormat.format(currentTime) + " (SYNC is OFF)";
        }

        return new PlaySyncRtDebugData(indicatorColor, clockLabel, detailText);
    }
}
