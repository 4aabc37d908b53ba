/*
 * Keeps an NTP-derived clock current by polling a server from one daemon scheduler thread. Each
 * update fetches time, publishes a new ClockInfo through the volatile clockInfo field and calls
 * onUpdate or onUpdateError. It then schedules the next run, so the loop continues until
 * shutdown() clears isStarted. Other threads read the latest snapshot through getTime(),
 * getClockInfo() and isUpdated().
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.function.Consumer;
import com.evbetia.player.util.ntp.ClockTime;
import com.evbetia.player.util.ntp.NTPUdpClient;
import com.evbetia.player.util.ntp.NtpClockTime;
import com.evbetia.player.util.time.TimeProvider;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.commons.lang3.time.FastDateFormat;

public class NTPClock extends Loggable {

    public static final FastDateFormat format = FastDateFormat.getInstance("HH:mm:ss:SSS");
	public ScheduledExecutorService executor = Executors
			.newSingleThreadScheduledExecutor(new BasicThreadFactory.Builder().namingPattern("ntp-clock").daemon(true).build());

	public final String host;
	public final int port;
	public final int updateInterval;
	public final int updateIterations = 4;
	public final int updateIterationDelayMs = 500;
	public final boolean spreadLoad;
	public final boolean isTrace;


	public final Consumer<ClockInfo> onUpdate;
	public final Consumer<Pair<String, ClockInfo>> onUpdateError;
	public volatile ClockInfo clockInfo;
	public volatile Throwable lastError;


	public final Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			Platform.INSTANCE.setThreadTrafficStatsTag(512);
			update();
		}
	};

	public volatile boolean isStarted = false;


	public NTPClock(String ntpHost, int updateInterval, boolean isTrace, boolean spreadLoad, ClockTime copyFrom, Consumer<ClockInfo> onUpdate, Consumer<Pair<String, ClockInfo>> onUpdateError) throws URISyntaxException {
		logDebug("NTP clock create");
		
		this.updateInterval = updateInterval;
		this.isTrace = isTrace;
		this.spreadLoad = spreadLoad;
		// The host string is parsed as the authority of an ntp URI, so "host:1234" yields port
		// 1234 and a bare host falls back to 123. The initial ClockInfo wraps copyFrom so that
		// readers have a clock before the first fetch.
		URI uri = new URI("ntp://" + ntpHost);
		this.host = uri.getHost();
		this.port = uri.getPort() > 0 ? uri.getPort() : 123;
		this.onUpdate = onUpdate;
		this.onUpdateError = onUpdateError;
		this.clockInfo = new ClockInfo(copyFrom, false);
	}




	public synchronized void start() {
		if (!this.isStarted) {
			this.isStarted = true;
			logDebug("NTP clock start");

			if (!spreadLoad) {
				executor.execute(updateTask);
			} else {
				// spreadLoad delays the first request by a random 0 to 15,000 ms instead of
				// running it at once.
				long delay = (long) (15 * 1000 * Math.random());
				executor.schedule(updateTask, delay, TimeUnit.MILLISECONDS);
			}
		}
	}

	public synchronized void shutdown() {
		if (this.isStarted) {
			this.isStarted = false;
			// The isStarted checks in update() and scheduleNextUpdate() keep a run already in
			// progress from reporting errors or rescheduling once this has cleared the flag.
			executor.shutdownNow();
			logDebug("NTP clock shutdown");
		}
	}


	private void update() {
		if (!this.isStarted()) {
			return;
		}
		logDebug("NTP clock update");

		try {
			NTPUdpClient client = new NTPUdpClient(isTrace);
			// We want to timeout if a response takes longer than 10 seconds
			client.setDefaultTimeout(10000);
			client.open();
			try {
				// Asks the server 4 times, 500 ms apart, with the 10 s socket timeout set above. A
				// null or uninitialized result is turned into an exception so it takes the same
				// error path as a network failure.
				NtpClockTime clock = client.fetchTime(InetAddress.getByName(this.host), port, updateIterations, updateIterationDelayMs);
				if (clock != null && clock.isInitialized()) {
					setClock(clock);
				} else {
					throw new Exception("no valid results have been received");
				}
			} finally {
				client.close();
			}
		}catch (Throwable th) {
			// lastError is recorded even after shutdown, but the error callback only fires while
			// started.
			this.lastError = th;
			if (this.isStarted()) {
				onError("failed to update NTP from " + host+":"+port+", last updated at [" + ((clockInfo.isInitialized() && clockInfo.getClock().getSinceReceived() < Integer.MAX_VALUE) ? ClockTime.formatLogDate(clockInfo.getClock().getSinceReceived()) : "never]"), th);
			}
		}

        // Reached after success and failure alike, so a failed fetch still leads to another
        // attempt.
        scheduleNextUpdate();
	}




	public final void scheduleNextUpdate() {
		if (!this.isStarted()) {
			return;
		}

		long nextUpdateIn;

		// Only a clock that is initialized and received online gets the regular schedule; any
		// other case retries after 20 s.
		if (clockInfo.isInitialized() && clockInfo.getClock().isReceivedOnline()) {

			if (!spreadLoad) {
				// update at the start of / close to the minute
				long serverTime = clockInfo.getTime();
				// Aims at a whole minute of server time at least 30 s away. With serverTime
				// 125,000 and updateInterval 60,000 this gives 180,000, a 55,000 ms wait. With
				// serverTime 155,000 the gap is 25,000, so 240,000 is used instead, an 85,000 ms
				// wait.
				long nextMinute = ((serverTime + updateInterval) /60000)*60000;
				if ((nextMinute - serverTime) < 30000) {
					nextMinute = (((serverTime + updateInterval) /60000) +1)*60000;
				}
				nextUpdateIn = nextMinute - serverTime;
			} else {
				nextUpdateIn = updateInterval;
			}
		} else {
			// if it a new clock, retry quick
			nextUpdateIn = 20000;
		}

		logDebug("NTP clock scheduling next update in " + nextUpdateIn);
		executor.schedule(updateTask, nextUpdateIn, TimeUnit.MILLISECONDS);
	}

	
	/**
	 * Replaces the snapshot instead of mutating it, so readers of the volatile field see either
	 * the old or the new ClockInfo. onUpdate runs on the scheduler thread before the change is
	 * logged.
	 */
	public final void setClock(NtpClockTime newClock) {
		ClockTime oldClock = this.clockInfo.clock;
		this.clockInfo = new ClockInfo(newClock, isTrace);
		this.lastError = null;
		onUpdate.accept(clockInfo);
        logUpdateInfo(newClock, oldClock);
	}

    public final void logUpdateInfo(NtpClockTime newClock, ClockTime oldClock) {
        long oldClockTime = 0;
        if (oldClock != null && oldClock.isInitialized()) {
        	oldClockTime = oldClock.getTime();
		}
        long newClockTime = newClock.getTime();
        long serverTime = TimeProvider.serverCurrentTimeMillis();
        long localTime = System.currentTimeMillis();

        // Skew is new minus local and server minus new; a server time of 0 or less is shown as
        // N/A.
        logInfo( "clock update: new(" + ClockTime.formatLogDate(newClockTime) + ", roundtrip " + newClock.getNtpDelay()
                + "), old(" + (oldClockTime > 0 ? (ClockTime.formatLogDate(oldClockTime) + ", delta " + (newClockTime - oldClockTime)) : "N/A")
				+ "), local(" + ClockTime.formatLogDate(localTime) + ",skew " + (newClockTime - localTime) + ")"
				+ ", server(" + (serverTime > 0 ? (ClockTime.formatLogDate(serverTime) + ",skew "+ (serverTime - newClockTime) ) : "N/A")  + ")");
        if (isTrace) {
			logInfo("clock trace " + newClock.getDebugInfo(oldClock));
        }

	}


	public synchronized boolean isStarted() {
		return isStarted;
	}

	
	public long getTime() {
		return clockInfo.getTime();
	}
	

	public ClockInfo getClockInfo() {
		return clockInfo;
	}

	
	public boolean isUpdated() {
		// Fresh while the last receipt is younger than four update intervals or four hours,
		// whichever is larger; a 60,000 ms interval gives a 14,400,000 ms limit.
		return clockInfo.isInitialized() && clockInfo.getClock().getSinceReceived() < Math.max(updateInterval*4, 4*3600*1000);
	}

	public void onError(String comment, Throwable th) {
		if (th !=  null) {
			comment = comment + ", " + (th.getMessage() != null ? th.getMessage() : th.getClass().getSimpleName());
		}

		this.logError( "[NTP] " + comment);
		this.onUpdateError.accept(new Pair<>(comment, this.clockInfo));
	}

	public Throwable getLastError() {
		return lastError;
	}

	public static class ClockInfo {

	    public final ClockTime clock;
        public final ILogger logger;
	    public final boolean isTrace;

	    public ClockInfo(ClockTime clock, boolean isTrace) {
            this.clock = clock;
            this.logger = AppContext.logger();
		    // Tracing is on if forced by the flag or if the logger traces "NTP" or this class,
		    // evaluated once here. isClockTrace() instead rechecks the logger for its source on
		    // each call.
		    this.isTrace = isTrace || logger.isTrace("NTP") || logger.isTrace(NTPClock.class);
        }

        public long getTime() {
            return clock.getTime();
        }


        /**
         * see {@link NtpClockTime#getSinceReceived()}
         */
        public ClockTime getClock() {
            return clock;
        }

        public boolean isInitialized() {
            return clock.isInitialized();
        }


        /**
	     * a prefix for traces like
	     * "[NTP N(23:13:27:301) L(23:13:22:736) S(23:13:30:449)] "
	     */
        public String getTracePrefix() {
            long ntpTime = getTime();
	        long localTime = System.currentTimeMillis();
	        long serverTime = TimeProvider.serverCurrentTimeMillis();
            return "[NTP N("+ClockTime.formatLogTime(ntpTime)+") L("+ClockTime.formatLogTime(localTime)
                    + ") S("+ (serverTime > 0 ? ClockTime.formatLogTime(serverTime) : " N/A") + ")] ";
        }

	    /**
	     * either this instance tracing is forced (by switches) or AppContext has trace for this source
	     * @param source
	     */
        public boolean isClockTrace(Object source) {
	        ILogger logger = AppContext.logger();
	        return (isTrace || logger.isTrace(source));
        }

	    public void trace(Object source, String content) {
            if (isClockTrace(source)) {
                AppContext.logger().info(source, getTracePrefix() + content);
            }
        }
    }
}
