/*
 * Queries an NTP server over UDP several times and picks the reply with the smallest round-trip
 * delay. getTime sends one version-3 client request on the socket inherited from commons-net's
 * DatagramSocketClient, opening it on first use. fetchTime repeats getTime with pauses and drops
 * replies flagged with errors. It then requires at least three survivors, drops warned replies
 * when at least one unwarned reply remains, and sorts by delayComparator. Socket interruption
 * surfaces as InterruptedException, while other per-try failures are logged and skipped.
 */
package com.evbetia.player.util.ntp;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.platform.IPlatform;
import com.evbetia.player.platform.Platform;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.net.DatagramSocketClient;
import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

public final class NTPUdpClient extends DatagramSocketClient {

    public final boolean isTrace;

    public NTPUdpClient(boolean isTrace) {
        this.isTrace = isTrace;
    }

    public NtpClockTime getTime(InetAddress address, int port) throws IOException {
        // The socket is opened lazily and stays open, so repeated calls from fetchTime reuse it.
        if (!isOpen()) {
            open();
        }
        NtpV3Packet message = new NtpV3Impl();
        message.setMode(NtpV3Packet.MODE_CLIENT);
        message.setVersion(3);
        DatagramPacket outstandingDatagram = message.getDatagramPacket();
        outstandingDatagram.setAddress(address);
        outstandingDatagram.setPort(port);
        NtpV3Packet incomingMessage = new NtpV3Impl();
        DatagramPacket incomingDatagram = incomingMessage.getDatagramPacket();

        long nowTime = System.currentTimeMillis();
        IPlatform platform = Platform.INSTANCE;
        long nowRealtime = platform.elapsedRealtime();
        // The transmit timestamp is taken from the same wall-clock reading used to compute the
        // response time, keeping both ends of the measurement consistent.
        message.setTransmitTime(TimeStamp.getNtpTime(nowTime));
        _socket_.send(outstandingDatagram);
        _socket_.receive(incomingDatagram);

        long responseRealtime = platform.elapsedRealtime();
        // Arrival time is the send wall-clock time plus elapsed platform time, not a second
        // wall-clock read. For example, nowTime 1000, nowRealtime 50 and responseRealtime 80 give
        // 1030.
        long reponseTime = nowTime + responseRealtime - nowRealtime;
        // Passing true asks TimeInfo to compute offset and delay from the reply and this arrival
        // time.
        TimeInfo info = new TimeInfo(incomingMessage, reponseTime, true);

        return new NtpClockTime(info, nowTime, reponseTime, nowRealtime, responseRealtime);
    }

    public static final Comparator<NtpClockTime> delayComparator = new Comparator<NtpClockTime>() {
        @Override
        public int compare(NtpClockTime o1, NtpClockTime o2) {
            long diff = o1.getNtpDelay() - o2.getNtpDelay();
            // The sign of the long difference is returned instead of casting it to int, which
            // could truncate large delays to the wrong sign.
            return diff < 0 ? -1 : diff > 0 ? 1 : 0;
        }
    };

    public NtpClockTime fetchTime(InetAddress inetAddress, int port) throws InterruptedException, IOException {
        // Defaults to six attempts with 200 ms pauses, of which at least three must succeed.
        return fetchTime(inetAddress, port, 6, 200);
    }

    public NtpClockTime fetchTime(InetAddress inetAddress,
                                  int port, int tries, long sleepTime) throws InterruptedException, IOException {

        ILogger logger = AppContext.logger();

        List<NtpClockTime> results = new ArrayList<>();

        for (int i = 0; i < tries; i++) {
            // Stops early on interruption; the results gathered so far still go through the
            // validity check below.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }

            try {
                NtpClockTime info = getTime(inetAddress, port);
                results.add(info);

            } catch (InterruptedIOException e) {
                // interrupted socket I/O is reported as a thread interruption
                throw new InterruptedException(e.getMessage());

            } catch (Throwable e) {
                // Any other failure only costs this attempt; the loop continues.
                logger.error(this, "[NTP fetchTime] error fetching ntp time " + e.getMessage());
            }

            Thread.sleep(sleepTime);
        }

        List<NtpClockTime> validResults = new ArrayList<>();
        int warnedCount = 0;

        for (NtpClockTime result : results) {
            if (!result.hasErrors) {
                validResults.add(result);
                if (result.hasWarnings) {
                    warnedCount++;
                    logger.warn(this, "[NTP fetchTime] ntp iteration has warnings:  " + result.comments);

                }
            } else {
                logger.warn(this, "[NTP fetchTime] discarding failed ntp iteration,  " + result.comments);
            }
        }

        // With the defaults, 4 valid out of 6 passes with a warning, while 2 valid throws.
        boolean enoughSucesfullResults = validResults.size() >= 3;

        if (!enoughSucesfullResults) {
            throw new IOException("[NTP fetchTime] no enough sucesfull NTP reponses (" + validResults.size() + ")");

        } else if (validResults.size() < tries) {
            logger.warn(this, "[NTP fetchTime] some ntp iterations have failed, tried " + tries + " got valid " + validResults.size());
        }


        if (warnedCount > 0) {
            // Warned replies are kept when removing them would leave nothing. For example, 4 valid
            // with 4 warned keeps all 4, while 4 valid with 1 warned removes 1 and keeps 3.
            if (validResults.size() - warnedCount < 1) {
                logger.warn(this, "[NTP fetchTime] all results have warnings (" + warnedCount + "), can't filter out");

            } else {
                logger.warn(this, "[NTP fetchTime] discarding " + warnedCount + " ntp iteration(s) with warnings");

                for (NtpClockTime result : results) {
                    if (!result.hasErrors && result.hasWarnings) {
                        validResults.remove(result);
                    }
                }
            }
        }

        // After sorting, the lowest-delay reply comes first and is returned.
        Collections.sort(validResults, delayComparator);

        return !validResults.isEmpty() ? validResults.get(0) : null;
    }
}
