/*
 * Stopwatch over a TimeProvider. begin records the current active time in start, and getDuration
 * returns the time elapsed since then. The restart variants return the elapsed value and begin a
 * new lap, and str formats it labelled as milliseconds. diffStart and diff let a caller keep its
 * own start value independently of the field.
 */
package com.evbetia.player.util;

import com.evbetia.player.util.time.TimeProvider;

public class TimeDurationCounter {
	public long start;

	public TimeProvider timeProvider = TimeProvider.DEFAULT_TIME_PROVIDER;

	public TimeDurationCounter() {
		super();
	}

	public TimeDurationCounter(TimeProvider timeProvider) {
		super();
		this.timeProvider = timeProvider;
	}

	/**
	 * This constructor keeps the default provider; true starts timing at once.
	 */
	public TimeDurationCounter(boolean start) {
		super();
		if (start) {
			begin();
		}
	}

	public boolean begin() {
		start = timeProvider.getActiveTime();
		return true;
	}

	public long getDuration() {
		// Before begin, start is 0, so this returns the provider's raw time.
		return timeProvider.getActiveTime() - start;
	}

	public long getDuration(boolean restart) {
		// The duration is read before begin resets start, so the returned value covers the
		// finished lap.
		long duration = getDuration();
		if (restart) {
			begin();
		}
		return duration;
	}

	public String str() {
		return str(false);
	}

	public String str(boolean restart) {
		return "(" + getDuration(restart) + "ms)";
	}

	public long diffStart() {
		return timeProvider.getActiveTime();
	}

	public long diff(long start) {
		return timeProvider.getActiveTime() - start;
	}

	public String diffStr(long start) {
		return " (" + diff(start) + "ms)";
	}
}
