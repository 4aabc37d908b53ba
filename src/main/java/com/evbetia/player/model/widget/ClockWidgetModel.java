/*
 * Builds the date/time printer for a clock text widget and exposes its still mode and the current
 * time shifted by whole days. On its first init the model reads clockMode and turns the widget
 * text and time-zone data into a DatePrinter through the static getDateTimeFormat. A one-character
 * pattern of '0', '1' or '2' picks a preset FastDateFormat style, and a pattern starting with
 * "Time ago" picks one shared relative-time printer. Any other pattern becomes a FastDateFormat
 * pattern in the default locale. TimeAgoFormat sends its Date, Calendar and buffer overloads
 * through the long-based format, which measures against TimeProvider's clock.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.TimeZoneData;
import com.evbetia.player.util.StringDateUtil;
import com.evbetia.player.util.time.TimeProvider;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DatePrinter;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class ClockWidgetModel extends TextWidgetModel {
	
	/**
	 * Single-character codes that getDateTimeFormat maps to preset styles; '0' is also what a null
	 * pattern falls back to.
	 */
	public static final char TIME_SHORT_DEFAUL_FORMAT = '0'; //DateFormat.SHORT
	public static final char TIME_MEDIUM_DEFAUL_FORMAT = '1'; //DateFormat.MEDIUM
	public static final char TIME_LONG_DEFAUL_FORMAT = '2'; //DateFormat.FULL
	public static final String CLOCK_MODE_STILL = "still";

	public static final String TIME_AGO_FORMAT = "Time ago";
	/**
	 * A single instance with no fields, returned to every widget whose pattern starts with
	 * TIME_AGO_FORMAT.
	 */
	private static DatePrinter timeAgoFormat = new TimeAgoFormat();

	@Expose public Long constantDate = null;
	@Expose public String locale = null;
	@Expose public String clockMode = null;
	@Expose public TimeZoneData timeZoneData = null;
	@Expose public boolean autoWrap = false;
	/**
	 * Number of days getTime adds to the current date; negative values move it back.
	 */
	@Expose public int offset = 0;
	
	DatePrinter format = null;
	boolean isStillClock = false;
	
	@Override
	public void init(int mode) {
		// The guard turns later init calls into no-ops, so format and isStillClock keep the values
		// derived from text, clockMode and timeZoneData at the first call.
		if (!isInitialized()) {
			super.init(mode);
			// Only an exact match with "still" enables still mode; a null clockMode gives false.
			isStillClock = CLOCK_MODE_STILL.equals(clockMode);
			format = getDateTimeFormat(text, timeZoneData);
		}
	}
	
	public DatePrinter getDateTimeFormat(){
		return format;
	}
	
	public Date getTime(){
		// Uses the system clock, not TimeProvider; for example, offset -1 yields this moment
		// yesterday.
		return DateUtils.addDays(new Date(), offset);
	}

	public static DatePrinter getDateTimeFormat(String pattern) {
		return getDateTimeFormat(pattern, null);
	}

	public static DatePrinter getDateTimeFormat(String pattern, TimeZoneData timeZoneData) {
		// The zone is resolved first so that both preset styles and custom patterns use the same
		// zone.
		TimeZone timeZone = getTimeZone(timeZoneData);
		if (pattern == null)
			pattern = "0";

		// A one-character pattern other than the three codes falls out of the switch and is used
		// literally, so "y" prints the year; the "Time ago" check only applies to longer patterns.
		if (pattern.length() == 1) {
			switch (pattern.charAt(0)) {
				case TIME_SHORT_DEFAUL_FORMAT:
					return FastDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, timeZone);
				case TIME_MEDIUM_DEFAUL_FORMAT:
					// Preset '1' pairs a FULL date with a MEDIUM time, while '2' uses FULL for
					// both.
					return FastDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM, timeZone);
				case TIME_LONG_DEFAUL_FORMAT:
					return FastDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, timeZone);
			}
		}
		else
		if (pattern.startsWith(TIME_AGO_FORMAT)) {
			return timeAgoFormat;
		}
		// The pattern uses SimpleDateFormat letters, and FastDateFormat throws
		// IllegalArgumentException for an invalid one.
		return FastDateFormat.getInstance(pattern, timeZone, Locale.getDefault());
	}

	private static TimeZone getTimeZone(TimeZoneData timeZoneData){
		// TimeZone.getTimeZone returns GMT for an unknown ID instead of failing; missing data or a
		// missing name falls back to the JVM default zone.
		if (timeZoneData != null && timeZoneData.name != null){
			return TimeZone.getTimeZone(timeZoneData.name);
		}
		return TimeZone.getDefault();
	}
	
	public boolean isStillClock(){
		return isStillClock;
	}
	
	public boolean isAutoWrap(){
		return autoWrap;
	}

	/**
	 * Formats a timestamp as a relative "time ago" label,
	 * measured against TimeProvider's current time.
	 */
	public static class TimeAgoFormat implements DatePrinter {

		@Override
		public String format(long l) {
			// The label compares the timestamp with TimeProvider's time rather than the system
			// clock.
			return StringDateUtil.getTimeAgoLabel(l, TimeProvider.currentTimeMillis(), null);
		}

		@Override
		public String format(Date date) {
			return format(date.getTime());
		}

		@Override
		public String format(Calendar calendar) {
			return format(calendar.getTimeInMillis());
		}

		@Override
		public StringBuffer format(long l, StringBuffer stringBuffer) {
			stringBuffer.append(format(l));
			return stringBuffer;
		}

		@Override
		public StringBuffer format(Date date, StringBuffer stringBuffer) {
			stringBuffer.append(format(date));
			return stringBuffer;
		}

		@Override
		public StringBuffer format(Calendar calendar, StringBuffer stringBuffer) {
			stringBuffer.append(format(calendar));
			return stringBuffer;
		}

		@Override
		public <B extends Appendable> B format(long l, B buf) {
			// The Appendable overloads share append so that the IOException handling lives in one
			// place.
			return append(buf, format(l));
		}

		@Override
		public <B extends Appendable> B format(Date date, B buf) {
			return append(buf, format(date));
		}

		@Override
		public <B extends Appendable> B format(Calendar calendar, B buf) {
			return append(buf, format(calendar));
		}

		private static <B extends Appendable> B append(B buf, String text) {
			try {
				buf.append(text);
			} catch (java.io.IOException e) {
				// Wrapped because DatePrinter's Appendable overloads declare no checked exception.
				throw new java.io.UncheckedIOException(e);
			}
			return buf;
		}

		@Override
		public StringBuffer format(Object o, StringBuffer stringBuffer, FieldPosition fieldPosition) {
			return stringBuffer;
		}

		@Override
		public String getPattern() {
			// This printer has no pattern, zone or locale, so these accessors return null.
			return null;
		}

		@Override
		public TimeZone getTimeZone() {
			return null;
		}

		@Override
		public Locale getLocale() {
			return null;
		}
	}

}
