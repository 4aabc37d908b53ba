/*
 * Holds one NTP response and turns it into a clock that follows server time using the platform's
 * elapsed-time counter rather than the wall clock. The constructor anchors server time at the
 * moment of receipt and derives a fixed offset from the elapsed counter. Later getTime calls then
 * only add the current elapsed reading. Status flags come from scanning the NTP comments.
 * getDebugInfo and getPacketDetail render the stored timings and raw packet fields for logs,
 * optionally compared with a previous reading.
 */
package com.evbetia.player.util.ntp;

import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.Strings;

import java.util.List;

import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

public class NtpClockTime extends ClockTime {
    public final String comments;
    public final long elapsedOffset;
    public final long elapsedTime;
    public final boolean hasErrors;
    public final boolean hasWarnings;
    public final TimeInfo ntpInfo;
    public final long receivedElapsed;
    public final long receivedPlatform;
    public final long sentElapsed;
    public final long sentPlatform;
    public final long serverTime;

    public NtpClockTime(TimeInfo info, long sentPlatform, long receivedPlatform, long sentElapsed, long elapsedTime) {
        this.ntpInfo = info;
        this.elapsedTime = elapsedTime;
        // info.getOffset() is unboxed, so the TimeInfo must already hold a computed offset. For
        // example, receivedPlatform 1,000,000 with offset 250 gives serverTime 1,000,250, and an
        // elapsedTime of 40,000 then gives elapsedOffset 960,250.
        this.serverTime = info.getOffset() + receivedPlatform;
        this.elapsedOffset = this.serverTime - elapsedTime;
        this.sentPlatform = sentPlatform;
        this.receivedPlatform = receivedPlatform;
        this.sentElapsed = sentElapsed;
        // The elapsed reading at receipt is the anchor for both getTime and getSinceReceived.
        this.receivedElapsed = elapsedTime;
        // With no comments, getComments returns null rather than text, and both flags stay false.
        if (info.getComments() == null || info.getComments().isEmpty()) {
            this.comments = null;
            this.hasErrors = false;
            this.hasWarnings = false;
            return;
        }
        // List.toString renders the comments as "[a, b]". Matching is on lower-cased substrings,
        // so a comment containing "Warning" sets hasWarnings.
        this.comments = info.getComments().toString();
        String lowerComments = this.comments.toLowerCase();
        this.hasErrors = lowerComments.contains("error");
        this.hasWarnings = lowerComments.contains("warn");
    }

    public boolean isInitialized() {
        return true;
    }

    public boolean isReceivedOnline() {
        return true;
    }

    public boolean hasErrors() {
        return this.hasErrors;
    }

    public boolean hasWarnings() {
        return this.hasWarnings;
    }

    public String getComments() {
        return this.comments;
    }

    public long getNtpDelay() {
        // Prefers the delay computed by the NTP library; otherwise it uses the platform wall-clock
        // time from send to receipt.
        return this.ntpInfo.getDelay() != null ? this.ntpInfo.getDelay().longValue() : this.receivedPlatform - this.sentPlatform;
    }

    public long getTime() {
        // Continuing the constructor example, an elapsed reading of 45,000 gives 960,250 + 45,000
        // = 1,005,250. Wall-clock changes made after receipt do not affect this.
        return Platform.INSTANCE.elapsedRealtime() + this.elapsedOffset;
    }

    public long getTime(long elapsedTime) {
        // Maps a caller-supplied elapsed reading to server time with the same offset, for
        // timestamps taken at other moments than now.
        return this.elapsedOffset + elapsedTime;
    }

    public long getSinceReceived() {
        return Platform.INSTANCE.elapsedRealtime() - this.receivedElapsed;
    }

    public String getDebugInfo(ClockTime previous) {
        StringBuilder result = new StringBuilder();
        long currServerMs = getTime();
        long currPlatformTimeMs = System.currentTimeMillis();
        // Both values share elapsedOffset, so this is the elapsed time since receipt. Adding it to
        // receivedPlatform shows what the platform clock would read now had it not been changed,
        // for comparison with plt_curr.
        long sinceReceived = currServerMs - this.serverTime;
        result.append("NtpClockInfo{ ");
        result.append(", srv_curr_t: ");
        result.append(Strings.quote(formatLogDate(currServerMs)));
        result.append(", plt_curr_t: ");
        result.append(Strings.quote(formatLogDate(currPlatformTimeMs)));
        result.append(", plt_rcv_curr_t: ");
        result.append(Strings.quote(formatLogDate(this.receivedPlatform + sinceReceived)));
        result.append(", round_trip: ");
        result.append(this.ntpInfo.getDelay());
        result.append(", round_trip_tot: ");
        result.append(this.receivedElapsed - this.sentElapsed);
        result.append(", srv_curr: ");
        result.append(currServerMs);
        result.append(", plt_curr: ");
        result.append(currPlatformTimeMs);
        result.append(", plt_rcv_curr: ");
        result.append(this.receivedPlatform + sinceReceived);
        result.append(", plt_rcv_offset: ");
        result.append(this.ntpInfo.getOffset());
        result.append(", srv_rcv: ");
        result.append(this.serverTime);
        result.append(", plt_snt: ");
        result.append(this.sentPlatform);
        result.append(", plt_rcv: ");
        result.append(this.receivedPlatform);
        result.append(", ela_snt: ");
        result.append(this.sentElapsed);
        result.append(", ela_rcv: ");
        result.append(this.receivedElapsed);
        result.append(", previous: ");
        // Drift compares how far server time moved with how far the elapsed counter moved between
        // two readings. A previous reading of 1,000,000 at 10,000 and a current one of 1,060,020
        // at 70,000 give 60,020 - 60,000 = 20 ms.
        if (!(previous instanceof NtpClockTime) || !previous.isInitialized()) {
            result.append("ms_ago: \"N/A\"");
        } else {
            result.append("{");
            NtpClockTime prevInfo = (NtpClockTime) previous;
            result.append("ms_ago: ");
            result.append(this.receivedElapsed - prevInfo.receivedElapsed);
            result.append(", drift: ");
            result.append((this.serverTime - prevInfo.serverTime) - (this.receivedElapsed - prevInfo.receivedElapsed));
            result.append("}");
        }
        result.append(", msg: ");
        result.append(getPacketDetail());
        List<String> ntpComments = this.ntpInfo.getComments();
        if (ntpComments != null && !ntpComments.isEmpty()) {
            result.append(", comments: \"");
            result.append(ntpComments.toString());
            result.append("\"");
        }
        result.append("}");
        return result.toString();
    }

    public String getPacketDetail() {
        // Requires the TimeInfo to carry its packet. Each timestamp goes through getTsStr, so a
        // missing one prints "null".
        NtpV3Packet msg = this.ntpInfo.getMessage();
        StringBuilder result = new StringBuilder();
        result.append("{");
        result.append("version:");
        result.append(msg.getVersion());
        result.append(", mode:");
        result.append(msg.getMode());
        result.append(", poll:");
        result.append(msg.getPoll());
        result.append(", precision:");
        result.append(msg.getPrecision());
        result.append(", delay:");
        result.append(msg.getRootDelay());
        result.append(", dispersion:");
        result.append(msg.getRootDispersionInMillisDouble());
        result.append(", id:");
        result.append(msg.getReferenceIdString());
        result.append(", leap:");
        result.append(msg.getLeapIndicator());
        result.append(", stratum:");
        result.append(msg.getStratum());
        result.append(", timestamps: {");
        result.append(", originate:");
        result.append(getTsStr(msg.getOriginateTimeStamp()));
        result.append(", transmit:");
        result.append(getTsStr(msg.getTransmitTimeStamp()));
        result.append(", receive:");
        result.append(getTsStr(msg.getReceiveTimeStamp()));
        result.append(", reference:");
        result.append(getTsStr(msg.getReferenceTimeStamp()));
        result.append("}");
        result.append(" }");
        return result.toString();
    }

    public static String getTsStr(TimeStamp ts) {
        return ts != null ? ts.toDateString() : "null";
    }
}
