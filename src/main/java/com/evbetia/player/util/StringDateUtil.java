/*
 * Converts schedule strings and seconds-of-day into Date and Calendar values, and checks whether a
 * moment falls inside date ranges, daily time windows, weekday masks or hourly schedules. Instance
 * methods take "now" from the injected LocalTimeProvider, while the static helpers take every time
 * as an argument. stringToDate parses the time part with timePattern and then sets year, month and
 * day on the result; isStartDate and isExpireDate compare against it, and isCurrentDateBetween
 * combines the two. Schedule lookup sorts "HH:mm" strings built by getHourString and picks the
 * next one, wrapping to the first.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.time.LocalTimeProvider;

import java.util.TimeZone;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Lazy;

import org.apache.commons.lang3.time.FastDateFormat;
import org.koin.java.KoinJavaComponent;

public class StringDateUtil {
  /**
   * Matches "yyyy-MM-dd rest"; group 4 is everything after the first space and is handed to
   * parseTime.
   */
  public static Pattern dateTimePattern = Pattern.compile("(\\d{4}?)-(\\d{2}?)-(\\d{2}?) (.*)");
  public static FastDateFormat timePattern    = FastDateFormat.getInstance("HH:mm:ss", Locale.getDefault());

  /**
   * isExpireDate treats exactly this string, like null, as having no end and skips parsing.
   */
  public static final String EXPIRE_DEFAULT_DATE = "9999-12-30 00:00:00";
  /**
   * isStartDate treats exactly this string, like null, as having no start and skips parsing.
   */
  public static final String START_DEFAULT_DATE = "0000-00-00 00:00:00";
  public static final long DAY_MILLISECOND = 86400000; // 24 * 3600000


  /**
   * Milliseconds follow a colon, so formatTime gives e.g. "13:05:09:042".
   */
  public static final FastDateFormat clockTimeFormat = FastDateFormat.getInstance("HH:mm:ss:SSS");
  public static final FastDateFormat clockDateTimeFormat = FastDateFormat.getInstance("dd/MM/yy HH:mm:ss:SSS");



  /**
   * Use dateProvider.getCurrentDate() function to calculate current time because of proper time zone.
   */
  public Lazy<LocalTimeProvider> dateProvider = KoinJavaComponent.inject(LocalTimeProvider.class);

  /**
   * Parse date/time value with specified format. Returns null if parse fails.
   */
  public static Date parseValue(String dateTime, FastDateFormat format) {
    try {
      // FastDateFormat.parse throws on text it cannot read; that failure is logged and turned into
      // null.
      return format.parse(dateTime);
    } catch (Exception e) {
      AppContext.logger().error(StringDateUtil.class, "error parsing date/time " + dateTime + " with format " + format + ", " + e);
      return null;
    }
  }

  /**
   * A parse failure in parseTime returns null, which makes the setYear call throw; the catch below
   * logs it and returns null, so callers only ever see a Date or null.
   */
  public Date stringToDate(String value, Date currentDate, boolean isYearLess) {
    try {
      Matcher matcher = StringDateUtil.dateTimePattern.matcher(value);
      if (matcher.matches()) {
        int year  = Integer.parseInt(matcher.group(1));
        int month = Integer.parseInt(matcher.group(2));
        int day   = Integer.parseInt(matcher.group(3));

        Date time = parseTime(matcher.group(4));

        if (isYearLess) {
          // Date.getYear is already year minus 1900, so it is copied as is; with isYearLess,
          // "2000-12-24 10:00:00" means December 24 of the current year.
          time.setYear(currentDate.getYear());
        } else {
          time.setYear(year - 1900);
        }

        // Date months count from 0, e.g. "03" (March) becomes 2.
        time.setMonth(month - 1);
        // Date setters roll over out-of-range days, so "2023-02-30 00:00:00" becomes March 2.
        time.setDate(day);

        return time;
      } else {
        AppContext.logger().error(StringDateUtil.class, "error parsing date/time " + value);
        return null;
      }
    } catch (Throwable e) {
      AppContext.logger().error(StringDateUtil.class, "error parsing date/time " + value);
      return null;
    }
  }

  public static Date parseTime(String timeValue) {
    return parseValue(timeValue, timePattern);
  }

  /**
   * Null or -1 means no time. The total seconds go into the SECOND field and a lenient calendar
   * rolls them over, e.g. 3700 becomes 01:01:40 on the provider's current day.
   */
  public Date secToDayTime(Integer seconds) {
    if (seconds == null || seconds == -1) {
      return null;
    }

    Calendar c = dateProvider.getValue().getCalendar();
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, seconds);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTime();
  }

  public boolean isCurrentDateBetween (String startAt, String finishAt, boolean isYearLess) {
    // Both checks use this one snapshot, so start and end are judged against the same instant.
    Date currentDate = dateProvider.getValue().getCurrentDate();
    boolean startOk = isStartDate(startAt, currentDate, isYearLess);
    boolean finishOk = isExpireDate(finishAt, currentDate, isYearLess);
    return finishOk && startOk;
  }

  public final boolean isExpireDate(String expireDate, Date currentDate, boolean isYearLess) {
    if (EXPIRE_DEFAULT_DATE.equals(expireDate) || expireDate == null) {
      return true;
    }

    Date expireTime = stringToDate(expireDate, currentDate, isYearLess);
    // The end is exclusive: the current date must be strictly before it.
    return expireTime != null && currentDate.compareTo(expireTime) < 0;
  }

  public final boolean isStartDate(String startDate, Date currentDate, Boolean isYearLess) {
    if (START_DEFAULT_DATE.equals(startDate) || startDate == null) {
      return true;
    }

    Date startTime = stringToDate(startDate, currentDate, isYearLess);
    // The start is inclusive: equal to it counts as started.
    return startTime != null && currentDate.compareTo(startTime) >= 0;
  }

  public boolean isCurrentTimeWithinRecurrenceTime(Integer startTime, Integer finishTime) {
    return isTimeWithinRecurrenceTime(startTime, finishTime, dateProvider.getValue().getCurrentDate());
  }

  /**
   * If either bound is null the window is open and this returns true, but -1 turns into a null day
   * time and gives false. Otherwise the window is [start, finish) on the provider's current day,
   * e.g. 3600 to 7200 is 01:00 up to 02:00. Equal start and finish give an empty window.
   */
  public boolean isTimeWithinRecurrenceTime(Integer startTime, Integer finishTime, Date currentDate) {
    if (startTime == null || finishTime == null) {
      return true;
    }

    Date startDayTime = secToDayTime(startTime);
    Date finishDayTime = secToDayTime(finishTime);
    if (startDayTime == null || finishDayTime == null)  {
      return false;
    }
    // interval passing midnight: outside only between finish and start
    if (startDayTime.getTime() > finishDayTime.getTime()) {
      // For 79200 and 21600 (22:00 and 06:00), 10:00 is outside and 23:00 or 03:00 are inside.
      return !(startDayTime.getTime() > currentDate.getTime() && currentDate.getTime() >= finishDayTime.getTime());
    }

    return !(currentDate.getTime() < startDayTime.getTime() || currentDate.getTime() >= finishDayTime.getTime());
  }

  public boolean isCurrentDayWithinSelectedDays(Integer selectedDaysCode) {
    if (selectedDaysCode == null) {
      return true;
    }

    Date currentDate = dateProvider.getValue().getCurrentDate();
    // getDay gives 0 for Sunday through 6 for Saturday and selects that bit, so 62 (bits 1 to 5)
    // allows Monday to Friday.
    return (selectedDaysCode & (1 << currentDate.getDay())) != 0;
  }

  /**
   * Pads single digits only, e.g. (7, 5) gives "07:05", the form the schedule strings must use.
   */
  public static String getHourString (int h, int m) {
    StringBuilder stringBuilder = new StringBuilder();
    if (h <= 9) {
      stringBuilder.append('0');
    }
    stringBuilder.append(Integer.toString(h));
    stringBuilder.append(':');
    if (m <= 9) {
      stringBuilder.append('0');
    }
    stringBuilder.append(Integer.toString(m));
    return stringBuilder.toString();
  }


  /**
   * Gives 48 or 24 labels starting at "00:00", e.g. "00:00", "00:30", ... "23:30" for half hours.
   */
  public static String[] createHourlyIntervals(boolean isHalfAnHourInterval) {
    int step = isHalfAnHourInterval ? 30 : 60;
    int intervalCount = 1440 / step;
    int minutesInHour = 60;

    int k = 0;
    int currentTimeStamp = 0;
    String[] intervals = new String[intervalCount];
    while (k < intervalCount) {
      int h = currentTimeStamp / minutesInHour;
      int m = currentTimeStamp % minutesInHour;

      intervals[k] = getHourString(h, m);

      currentTimeStamp += step;
      ++k;
    }
    return intervals;
  }


  public static Calendar getNextScheduleHourTime(Set<String> hours, Calendar currentDay) {
    return getNextScheduleHourTime(hours, currentDay, currentDay.getTimeInMillis());
  }

  /**
   * Mutates and returns the Calendar passed in, setting only hour and minute. When now is past
   * currentDay and currentDay's own minute is in the set, that minute is returned unchanged;
   * through the two-argument overload delta is 0 and this shortcut is skipped.
   */
  public static Calendar getNextScheduleHourTime(Set<String> hours, Calendar currentDay, long now) {
    if (hours.isEmpty()) {
      return null;
    }

    long delta = now - currentDay.getTimeInMillis();
    if (delta < 0) {
      delta = 0;
    }

    if (delta > 0 && hours.contains(getHourString(currentDay.get(Calendar.HOUR_OF_DAY), currentDay.get(Calendar.MINUTE)))) {
      return currentDay;
    }

    String scheduleString = getNextScheduleHourEntry(hours, currentDay);

    if (scheduleString.isEmpty()) {
      AppContext.logger().error(StringDateUtil.class, "getNextScheduleHourTime(): empty schedule value");
      return null;
    }

    // Entries must be "HH:mm"; a malformed one throws here, as this part has no catch.
    String[] calendarPattern = scheduleString.split(":");
    int scheduleHour = Integer.valueOf(calendarPattern[0]);
    int scheduleMinute = Integer.valueOf(calendarPattern[1]);

    int currentHour = currentDay.get(Calendar.HOUR_OF_DAY);
    int currentMinute = currentDay.get(Calendar.MINUTE);

    // The entry chosen is the first after the current minute or, after a wrap, the earliest one,
    // which falls on the next day: at 23:10 with {08:00, 12:00} this gives 08:00 tomorrow. A set
    // holding only the current minute wraps to that same minute today.
    boolean isTodayPlay = currentHour < scheduleHour || (currentHour == scheduleHour && currentMinute <= scheduleMinute);

    if (isTodayPlay) {
      currentDay.set(Calendar.HOUR_OF_DAY, scheduleHour);
      currentDay.set(Calendar.MINUTE, scheduleMinute);
    } else {
      currentDay.add(Calendar.DAY_OF_MONTH, 1);
      currentDay.set(Calendar.HOUR_OF_DAY, scheduleHour);
      currentDay.set(Calendar.MINUTE, scheduleMinute);
    }
    return currentDay;
  }

  public static String getNextScheduleHourEntry(Set<String> hours, Calendar currentDay) {
    if (hours.isEmpty()) {
      return "";
    }
    int currentHour = currentDay.get(Calendar.HOUR_OF_DAY);
    int currentMinute = currentDay.get(Calendar.MINUTE);
    String currentTimeString = getHourString(currentHour, currentMinute);
    String[] arrayOfScheduleHours = hours.toArray(new String[hours.size()]);
    // String order matches time order only because entries are zero-padded "HH:mm".
    Arrays.sort(arrayOfScheduleHours);
    int nextIntervalIndex = Arrays.binarySearch(arrayOfScheduleHours, currentTimeString);
    // An exact match moves past the current minute; otherwise binarySearch encodes the insertion
    // point as -(point) - 1, which is decoded here.
    if (nextIntervalIndex >= 0) {
      ++nextIntervalIndex;
    } else {
      nextIntervalIndex = -nextIntervalIndex - 1;
    }
    if (nextIntervalIndex >= arrayOfScheduleHours.length) {
      nextIntervalIndex = 0;
    }
    return arrayOfScheduleHours[nextIntervalIndex];
  }

  public static String getTimeAgoLabel(long relative, long now, String language) {
    // The division is already integer, so the result is whole seconds of difference either way.
    long diff = (long) Math.floor(Math.abs((now - relative) / 1000));
    if (diff < 1) {
      return LocaleManager.getInstance().getTimeMomentsLabel(language);

    }
    if (diff < 60) {
      String label = LocaleManager.getInstance().getTimeSecondLabel(diff, language);
      return LocaleManager.getInstance().getTimeAgoLabel(label, language);
    }
    if (diff < 3600) {
      String label = LocaleManager.getInstance().getTimeMinuteLabel(diff / 60, language);
      return LocaleManager.getInstance().getTimeAgoLabel(label, language);
    }
    if (diff < 86400) {
      String label = LocaleManager.getInstance().getTimeHourLabel(diff / 3600, language);
      return LocaleManager.getInstance().getTimeAgoLabel(label, language);
    }

    // Weeks last up to 30 days, months are 2592000 seconds (30 days) and years 31104000 (360
    // days); e.g. 90000 seconds is labelled as 1 day.
    if (diff < 604800) {
      String label = LocaleManager.getInstance().getTimeDayLabel(diff / 86400, language);
      return LocaleManager.getInstance().getTimeAgoLabel(label, language);
    }
    if (diff < 2592000) {
      String label = LocaleManager.getInstance().getTimeWeekLabel(diff / 604800, language);
      return LocaleManager.getInstance().getTimeAgoLabel(label, language);
    }
    if (diff < 31104000) {
      String label = LocaleManager.getInstance().getTimeMonthLabel(diff / 2592000, language);
      return LocaleManager.getInstance().getTimeAgoLabel(label, language);
    }
    String label = LocaleManager.getInstance().getTimeYearLabel(diff / 31104000, language);
    return LocaleManager.getInstance().getTimeAgoLabel(label, language);
  }

  public static String formatTime(long value) {
    return clockTimeFormat.format(value);
  }

  public static String formatDateTime(long value) {
    return clockDateTimeFormat.format(value);
  }

  /**
   * Seconds are formatted in UTC so no zone offset shifts them, e.g. 3661 gives "01:01:01"; values
   * of a day or more wrap, and null gives "0".
   */
  public static String formatDayTime(Integer seconds) {
    if (seconds == null) {
      return "0";
    }
    FastDateFormat formatter = FastDateFormat
        .getInstance("HH:mm:ss", TimeZone.getTimeZone("UTC"));
    return formatter.format(seconds.longValue() * 1000L);
  }
}
