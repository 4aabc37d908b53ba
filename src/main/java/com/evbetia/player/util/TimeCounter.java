/*
 * Accumulates the total time and the count of start/end intervals measured with a TimeProvider,
 * discarding intervals shorter than minTimeDelta. A lastStartTime of 0 means no interval is open.
 * start closes any open interval through end before opening a new one. end adds the interval only
 * when one is open, then clears it. add merges totals gathered elsewhere. There is no
 * synchronization.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.time.TimeProvider;

public class TimeCounter {
	public long lastStartTime = 0;
	public long totalTime = 0;
	public int count = 0;

	public TimeProvider timeProvider = TimeProvider.DEFAULT_TIME_PROVIDER;

	/**
	 * Intervals shorter than this, in the provider's time units, are rejected by end.
	 */
	public final long minTimeDelta;

	public TimeCounter(long minTimeDelta) {
		super();
		this.minTimeDelta = minTimeDelta;
	}
	
	public TimeCounter(long minTimeDelta, TimeProvider timeProvider) {
		this(minTimeDelta);
		this.timeProvider = timeProvider;
	}
	
	public long getTotalTime() {
		return totalTime;
	}
	
	public int getCount() {
		return count;
	}
	
	public void start() {
		// end the previous timer before starting a new one
		end();
		lastStartTime = timeProvider.getActiveTime();
	}
	
	public void end() {
		// end with no open interval only clears, so calling it twice counts the interval once.
		if (lastStartTime > 0) {
			long duration  = timeProvider.getActiveTime() - lastStartTime;
			// With minTimeDelta 50, a 30-unit interval is logged at debug and dropped with count
			// unchanged; 50 or more is added.
			if(duration >= minTimeDelta){
				totalTime += duration;
				count++;
			} else AppContext.logger().debug(this, "duration is less than the threshold, rejected: "+duration);
		}
		lastStartTime = 0;
	}
	
	public void reset() {
		count = 0;
		totalTime = 0;
		lastStartTime = 0;
	}
	
	/**
	 * Merges externally measured totals without touching an open interval.
	 */
	public void add(long totalTime, int count) {
		this.totalTime += totalTime;
		this.count += count;
	}

	@Override
	public String toString() {
		return "TimeCounter [lastStartTime=" + lastStartTime + ", totalTime=" + totalTime + ", count=" + count + ", minTimeDelta=" + minTimeDelta + "]";
	}
}
