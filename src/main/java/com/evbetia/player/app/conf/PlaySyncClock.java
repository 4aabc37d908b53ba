/*
 * Provides the time used to synchronise playback. An NTPClock is attached only while sync is
 * enabled, and it is owned entirely by this class. enable(true) lazily creates a property store,
 * restores a saved offset from it and starts the clock. The clock's callbacks persist each update
 * and show sync errors. enable(false) shuts the clock down and clears it. All readers copy the
 * volatile field once and fall back to system time or null when sync is off.
 */
package com.evbetia.player.app.conf;

import android.graphics.Color;

import com.evbetia.player.app.RtDebug;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.util.NTPClock;
import com.evbetia.player.util.StringDateUtil;
import com.evbetia.player.util.ntp.ClockTime;

import java.net.URISyntaxException;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class PlaySyncClock {

    private final IAppContext appContext;
    private final ObjectLogger logger;
    /**
     * Written only inside synchronized enable and read without locking by the getters, which is
     * why it is volatile.
     */
    private volatile NTPClock clock;
    /**
     * Created once on first enable and reused across later disable and enable cycles.
     */
    private volatile IPropertyStore clockProperties;
    static final String systemMsOffsetKey = "local.systemOffset";
    static final String sinceReceivedKey = "local.sinceReceived";

    public PlaySyncClock(IAppContext appContext) {
        this.appContext = appContext;
        logger = new ObjectLogger(appContext.getLogger(), this);
    }

    public synchronized void enable(boolean enable) {
        SharedStore store = appContext.getSharedStore();
        if (enable && clock == null) {
            if (clockProperties == null) clockProperties = appContext.createPropertyStore("play.clock" + ".properties");
            // If no clock server is configured, the method shows an error and leaves clock null,
            // so sync stays off.
            if (!StringUtils.isBlank(store.getClockServer())) {
                try {
                    ClockTime storedClock = restoreClockInfo(clockProperties);
                    logger.info("[NTP] play sync is enabled, default clock " + storedClock.getDebugInfo(null));
                    clock = new NTPClock(store.getClockServer(), getClockRefreshInterval(),
                            store.isClockSyncTrace(), store.isClockSyncSpreadLoad(), storedClock,
                            info -> saveClockInfo(info, clockProperties),
                            error -> appContext.displaySystemMessage(null,
                                    "Sync clock error: " + error.first, error.second.isInitialized() && !error.second.clock.hasErrors() ? 0xFFFB9101: Color.RED));
                    clock.start();
                } catch (URISyntaxException e) {
                    logErrorAndNotify("error instantiating clock", e);
                }
            } else logErrorAndNotify("NTP clock server is not set", new Exception("invalid server"));
        } else if (!enable && clock != null) {
            logger.info("play sync is disabled, stopping clock");
            clock.shutdown();
            clock = null;
        }
    }

    private void logErrorAndNotify(String title, Throwable e) {
        logger.error(title, e);
        appContext.displaySystemMessage(null, title, Color.RED);
    }

    private void saveClockInfo(NTPClock.ClockInfo info, IPropertyStore storage) {
        // The check skips clocks that were never received, for which getSinceReceived reaches
        // Integer.MAX_VALUE, the same default that restoreClockInfo uses. Example: NTP time 1000
        // ms ahead of the system clock, last received 5000 ms ago at system time T, stores offset
        // 1000 and refresh time T-5000.
        if (info.isInitialized() && info.clock.getSinceReceived() < Integer.MAX_VALUE) {
            long currentClock = System.currentTimeMillis();
            long clockCorrection = info.clock.getTime() - currentClock;
            long lastRefresh = currentClock - info.clock.getSinceReceived();
            int tzOffset = TimeZone.getDefault().getOffset(currentClock);
            storage.putLong(systemMsOffsetKey, clockCorrection);
            // The sinceReceived key holds the absolute system time of the last refresh, not an
            // elapsed duration.
            storage.putLong(sinceReceivedKey, lastRefresh);
        }
    }

    private ClockTime restoreClockInfo(IPropertyStore storage) {
        // The seed clock is chosen in this order: a saved offset, then a zero-offset local clock
        // if local fallback is enabled, and otherwise ClockTime.EMPTY.
        Long systemMsOffset = storage.getLong(systemMsOffsetKey, null);
        if (systemMsOffset != null) {
            long lastUpdate = storage.getLong(sinceReceivedKey, (long) Integer.MAX_VALUE);
            logger.debug("[NTP] clock restore, offset " + systemMsOffset + "ms, received " + lastUpdate);
            return new ClockTime.LocalClockTime(systemMsOffset, lastUpdate);
        } else if (appContext.getSharedStore().isClockSyncLocalFallback()) {
            logger.debug("[NTP] using clock fallback to local");
            return new ClockTime.LocalClockTime(0L, 0L);
        } else {
            logger.debug("[NTP] no stored clock, set to empty");
            return ClockTime.EMPTY;
        }
    }


    public boolean isEnabled() {
        return clock != null;
    }

    public long getTime() {
        NTPClock c = clock;
        // When sync is off, the method returns plain system time.
        return c != null ? c.getTime() : System.currentTimeMillis();
    }

    /**
     *
     * @return true if sync is off or the clock is updated, false if sync is enabled and not updated
     */
    public boolean isClockUpdated() {
        // clock is read once because it is volatile and may be cleared by another thread.
        NTPClock c = clock;
        return c == null || c.isUpdated();
    }

    public NTPClock.ClockInfo getClockInfo() {
        NTPClock c = clock;
        return c != null ? c.getClockInfo() : null;
    }

    /**
     * Returns the same result as isEnabled.
     */
    public boolean hasClock() {
        return clock != null;
    }

    public Throwable getLastError() {
        NTPClock c = clock;
        return c != null ? c.getLastError() : null;
    }

    public int getClockRefreshInterval() {
        return  appContext.getSharedStore().getClockRefreshInterval();
    }

    /**
     * Returns 0 when sync is disabled or syncTime is not positive. Otherwise it returns syncTime
     * minus the clock time, clamped at 0. For example, syncTime 10500 at clock 10000 gives 500,
     * and at clock 11000 gives 0. The debug action is recorded only while sync is enabled and
     * RtDebug is active for obj.
     */
    public long computeStartDelay(long syncTime, Object obj) {
        long delay = 0;
        if (isEnabled()) {
            if (syncTime > 0) {
                delay = syncTime - getTime();
                if (delay < 0) delay = 0;
            }
            if (RtDebug.isActive(obj)) RtDebug.setAction(obj,
                    "start: post delay=" + delay
                            + (syncTime > 0 ? " syncTime=" + StringDateUtil.formatDateTime(syncTime) +
                            " (N" + ClockTime.formatLogTime(syncTime) + ")" : " (no sync time)")
            );
        }
        return delay;
    }
}
