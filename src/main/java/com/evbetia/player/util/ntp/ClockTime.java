/*
 * Models a clock reading and provides UTC log formatting shared by all readings. Subclasses report
 * the corrected current time, how long ago the reading was taken, and status flags. EmptyClockInfo
 * stands for a missing or failed reading. LocalClockTime applies a fixed offset to the system
 * clock.
 */
package com.evbetia.player.util.ntp;

import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public abstract class ClockTime {
    /**
     * FastDateFormat instances are thread-safe, so these shared formatters can be used from any
     * thread. The quoted 'U' appends a literal U, as in 13:05:09:042 U.
     */
    public static final FastDateFormat LOG_TIME_FORMATTER = FastDateFormat.getInstance("HH:mm:ss:SSS 'U'", TimeZone.getTimeZone("UTC"));
    public static final FastDateFormat LOG_DATE_FORMATTER = FastDateFormat.getInstance("dd/MM/yy HH:mm:ss:SSS 'U'", TimeZone.getTimeZone("UTC"));
    public static final ClockTime EMPTY = new EmptyClockInfo("");

    public abstract String getComments();

    public abstract String getDebugInfo(ClockTime clockTime);

    public abstract long getSinceReceived();

    public abstract long getTime();

    public abstract boolean hasErrors();

    public abstract boolean hasWarnings();

    public abstract boolean isInitialized();

    public abstract boolean isReceivedOnline();

    public static String formatLogDate(long time) {
        return LOG_DATE_FORMATTER.format(time);
    }

    public static String formatLogTime(long time) {
        return LOG_TIME_FORMATTER.format(time);
    }

    public static class EmptyClockInfo extends ClockTime {
        public final String comments;

        /**
         * A null or empty error gives "not initialized"; any other text is prefixed with "error:
         * ". So EMPTY reports "not initialized".
         */
        public EmptyClockInfo(String error) {
            this.comments = StringUtils.isEmpty(error) ? "not initialized" : "error: " + error;
        }

        @Override
        public boolean hasErrors() {
            return true;
        }

        @Override
        public boolean hasWarnings() {
            return false;
        }

        @Override
        public String getComments() {
            return this.comments;
        }

        @Override
        public boolean isInitialized() {
            return false;
        }

        @Override
        public boolean isReceivedOnline() {
            return false;
        }

        @Override
        public long getTime() {
            return 0;
        }

        @Override
        public long getSinceReceived() {
            // Integer.MAX_VALUE widened to long marks the reading as received long ago, while
            // leaving room to add to it without overflowing a long.
            return Integer.MAX_VALUE;
        }

        @Override
        public String getDebugInfo(ClockTime previous) {
            return "{empty}";
        }
    }

    public static class LocalClockTime extends ClockTime {
        public final long systemMsOffset;
        public final long systemMsReceived;

        public LocalClockTime(long systemMsOffset, long systemMsReceived) {
            this.systemMsOffset = systemMsOffset;
            this.systemMsReceived = systemMsReceived;
        }

        @Override
        public boolean hasErrors() {
            return true;
        }

        @Override
        public boolean hasWarnings() {
            return false;
        }

        @Override
        public String getComments() {
            return "local clock offset fallback";
        }

        @Override
        public boolean isInitialized() {
            return true;
        }

        @Override
        public boolean isReceivedOnline() {
            return false;
        }

        @Override
        public long getTime() {
            // Follows the system clock, so changing the device time shifts the result. An offset
            // of 1500 with a system time of 1,000,000 gives 1,001,500.
            return System.currentTimeMillis() + this.systemMsOffset;
        }

        @Override
        public long getSinceReceived() {
            return System.currentTimeMillis() - this.systemMsReceived;
        }

        @Override
        public String getDebugInfo(ClockTime previous) {
            // The offset is recomputed from two separate clock reads, so it can differ from
            // systemMsOffset by the time that passes between them.
            return "{localOffset: " + (getTime() - System.currentTimeMillis()) + "ms, received: " + getSinceReceived() + "ms ago}";
        }
    }
}
