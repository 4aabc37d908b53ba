/*
 * A daily time window written "H:M..H:M", built from a string or from four numbers, that tests
 * whether a clock time falls inside it. When start is not before end, the window wraps past
 * midnight. Without a value, every time matches.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class DailyInterval {
	public int startHour = 0;
	public int startMinute = 0;
	public int endHour = 0;
	public int endMinute = 0;

	/**
	 * Null means no interval, in which case matchesTime always returns true.
	 */
	public String initValue = null;
    /**
     * Each field takes one or two digits; the hour and minute ranges are checked after parsing.
     */
    public final Pattern intervalRegex = Pattern.compile("(\\d{1,2}):(\\d{1,2})\\.\\.(\\d{1,2}):(\\d{1,2})");

	public DailyInterval () {}

	public DailyInterval (String intervalString) {
		init(intervalString);
	}

	public DailyInterval (int startHour, int startMinute, int endHour, int endMinute) {
		init(startHour, startMinute, endHour, endMinute);
	}

	public DailyInterval init(int startHour, int startMinute, int endHour, int endMinute) {
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.endHour = endHour;
		this.endMinute = endMinute;
		// The stored value is zero-padded. Equal start and end give null, which means no interval.
		this.initValue = buildCanonicalStringValue();
		return this;
	}

	public DailyInterval init (String intervalString) {
		if (intervalString == null || intervalString.isEmpty()) {
            // Empty input zeroes the fields and clears the value, but only when a value was set.
            if (initValue != null) {
                this.startHour = 0;
                this.startMinute = 0;
                this.endHour = 0;
                this.endMinute = 0;
                this.initValue = null;
            }
            return this;
		}

		// Input equal to the current value is not parsed again.
		if (StringUtils.equals(initValue, intervalString) || (StringUtils.isEmpty(initValue) && StringUtils.isEmpty(intervalString))) {
			// do nothing
			return this;
		}

		try {
			Matcher matcher = matchInterval(intervalString);
			if (matcher.matches()) {
				this.startHour = Integer.parseInt(matcher.group(1));
				this.startMinute = Integer.parseInt(matcher.group(2));
				this.endHour = Integer.parseInt(matcher.group(3));
				this.endMinute = Integer.parseInt(matcher.group(4));

				// Out-of-range fields are rejected, so "24:00..08:00" fails.
				if (this.startHour > 23 || this.startHour < 0
					|| this.startMinute > 59 || this.startMinute < 0
					|| this.endHour > 23 || this.endHour < 0
					|| this.endMinute > 59 || this.endMinute < 0) {
					throw new Exception("invalid time");
				}
				// The text is kept exactly as given, not in canonical form, so "7:5..9:0" stays as
				// written.
				this.initValue = intervalString;
			} else {
				throw new Exception("does not match hh:hh..mm:mm");
			}
		} catch (Exception e) {
			AppContext.logger().error(this, "error parsing value " + intervalString);
			// Failures go through the empty-input path and leave hasValue false.
			this.init((String)null);
		}

		return this;
	}

    public Matcher matchInterval (String src) {return intervalRegex.matcher(src);}

	public String buildCanonicalStringValue () {
		// A zero-length window has no string form, and it becomes "no interval".
		if (this.startHour == this.endHour && this.startMinute == this.endMinute) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		appendTimeValue(builder, this.startHour);
		builder.append(":");
		appendTimeValue(builder, this.startMinute);
		builder.append("..");
		appendTimeValue(builder, this.endHour);
		builder.append(":");
		appendTimeValue(builder, this.endMinute);
		return builder.toString();
	}

	public final void appendTimeValue(StringBuilder builder, int value) {
		// Single digits get a leading zero, so 7 becomes "07".
		if (value < 10) {
			builder.append('0');
		}
		builder.append(value);
	}

	@Override
	public String toString() {
		// No value prints as "" instead of null.
		return this.initValue == null ? "" : this.initValue;
	}

	public int getStartHour() {
		return startHour;
	}

	public int getStartMinute() {
		return startMinute;
	}

	public int getEndHour() {
		return endHour;
	}

	public int getEndMinute() {
		return endMinute;
	}

	public String getStringValue() {
		return initValue;
	}

	public boolean hasValue () {
		return this.initValue != null;
	}

	public boolean matchesCurrentTime () {
		return matchesTime(Calendar.getInstance());
	}

	public boolean matchesTime (long timeInMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMillis);
		return matchesTime(calendar);
	}

	public boolean matchesTime (Calendar time) {
		if (!hasValue()) {
			return true;
		}
		// Minutes since midnight, so 14:30 gives 870.
		int timeValue = time.get(Calendar.HOUR_OF_DAY)*60 + time.get(Calendar.MINUTE);
		int startValue = this.startHour*60 + this.startMinute;
		int endValue = this.endHour*60 + this.endMinute;
		// With 08:00..17:00, the range is 480 to 1020 and 17:00 itself is excluded. With
		// 22:00..06:00, 23:00 (1380 ≥ 1320) and 05:00 (300 < 360) match, but 12:00 does not.
		if (startValue < endValue) { // inside the day
			return timeValue >= startValue && timeValue < endValue;
		} else { // across the midnight
			return timeValue >= startValue || timeValue < endValue;
		}
	}

}
