/*
 * Turns the seconds between now and the model's event date into text by expanding d, h, m and s
 * tokens in the model's format. getSeconds picks the direction from the model type, "countdown" or
 * "countup", after moving the current time into the model's time zone, and clamps negatives to
 * zero. formatTime splits those seconds into days, hours, minutes and seconds and fills a token
 * map. It then walks the format and replaces each run of a token letter with its value and label.
 * Overriding getTimeText lets the inherited clock update cycle display this text.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.CountdownWidgetModel;
import com.evbetia.player.util.time.TimeProvider;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class CountdownWidget extends ClockWidget {

    public static final long SECONDS_IN_DAY = 60 * 60 * 24;
    public static final long HOURS_IN_DAY = 24;
    public static final long SECONDS_IN_HOUR = 60 * 60;
    public static final long MINUTES_IN_HOUR = 60;
    public static final long SECONDS_IN_MINUTE = 60;

    @Override
    public String getTimeText() {

        return formatTime();

    }

    private CountdownWidgetModel getCountdownModel() {

        return (CountdownWidgetModel) getModel();
    }

    public String formatTime() {
        CountdownWidgetModel countdown = getCountdownModel();
        String separator = countdown.separatorChar != null ? countdown.separatorChar : " ";
        Map<String, String> values = new HashMap<>();

        // The format is trimmed and lowercased, so uppercase tokens also match, and each space
        // becomes the separator, which is a space when none is set.
        String tmpFormat = countdown.getText().trim().toLowerCase().replace(" ", separator);

        long seconds = getSeconds();

        // Worked example: 93784 seconds gives 1 day, leaving 7384; then 2 hours (26 in total),
        // leaving 184; then 3 minutes and 4 seconds.
        Long days = seconds / SECONDS_IN_DAY;
        seconds -= days * SECONDS_IN_DAY;

        values.put("d", days.toString());
        // The two-letter forms pad only values below 10; a day count of 100 prints in full.
        values.put("dd", days < 10 ? "0" + days : days.toString());

        Long hours = seconds / SECONDS_IN_HOUR;
        Long totalHours = hours + (days * HOURS_IN_DAY);
        seconds -= hours * SECONDS_IN_HOUR;

        values.put("h", hours.toString());
        values.put("hh", hours < 10 ? "0" + hours : hours.toString());
        // hhh holds total hours including whole days (26 for 1 day 2 hours), while h and hh hold
        // only the hours within the day.
        values.put("hhh", totalHours.toString());

        Long minutes = seconds / SECONDS_IN_MINUTE;
        seconds -= minutes * SECONDS_IN_MINUTE;

        values.put("m", minutes.toString());
        values.put("mm", minutes < 10 ? "0" + minutes : minutes.toString());
        values.put("s", Long.toString(seconds));
        values.put("ss", seconds < 10 ? "0" + seconds : Long.toString(seconds));

        String result = "";
        // Splitting into one-character strings lets the switch match strings and lets
        // getFullSymbol join runs of neighbours.
        String[] chars = new String[tmpFormat.length()];
        for (int i = 0; i < tmpFormat.length(); i++) {
            chars[i] = Character.toString(tmpFormat.charAt(i));
        }

        int i = 0;
        while (i < chars.length) {
            switch (chars[i]) {
                case "d":
                case "h":
                case "m":
                case "s":
                    // The length of the run picks the key: "hh" pads and "hhh" totals. A run with
                    // no map entry, such as "ddd" or "mmmm", is consumed and prints nothing.
                    String key = getFullSymbol(chars, i);
                    if (values.containsKey(key)) {
                        result += values.get(key);
                        // The label follows the value, so with no labels "hh:mm:ss" at 93784
                        // seconds gives "02:03:04", and a minutes label of "min" turns "mm" at 3
                        // minutes into "03min".
                        result += getLabel(chars[i]);
                    }
                    i += key.length();
                    break;
                // Any other character, such as ':' or the separator, is copied as it is.
                default:
                    result += chars[i];
                    i++;
            }
        }

        return result;
    }

    /**
     * Returns the model's label for a token letter, or an empty string when the label is null or
     * the letter is not d, h, m or s.
     */
    private String getLabel(String time) {
        String result = "";
        CountdownWidgetModel countdown = getCountdownModel();
        switch (time) {
            case "d":
                result = countdown.daysLabel;
                break;
            case "h":
                result = countdown.hoursLabel;
                break;
            case "m":
                result = countdown.minutesLabel;
                break;
            case "s":
                result = countdown.secondsLabel;
                break;
        }

        return result != null ? result : "";
    }

    /**
     * Builds the run of identical characters that starts at i, so ["h","h",":"] at 0 gives "hh"; a
     * null array or an i out of range gives an empty string.
     */
    public String getFullSymbol(String[] text, int i) {
        if (text == null || i < 0 || i >= text.length) {
            return "";
        }
        String result = text[i];
        while (i + 1 < text.length && result.charAt(result.length() - 1) == text[i + 1].charAt(0)) {
            result = result + text[++i];
        }
        return result;
    }

    /**
     * Returns whole seconds. For "countdown" one second is added after truncation, so 1500 ms left
     * shows 2 and exactly 0 ms shows 1. A negative difference gives 0, and so does an unknown
     * type, since its difference stays 0.
     */
    public long getSeconds() {
        CountdownWidgetModel countdown = getCountdownModel();

        long result = 0;
        long eventDate = countdown.eventDate;
        long currentDate = TimeProvider.currentTimeMillis();

        if ("countdown".equalsIgnoreCase(countdown.type)) {
            result = eventDate - adjustTimeZone(currentDate);
        } else if ("countup".equalsIgnoreCase(countdown.type)) {
            result = adjustTimeZone(currentDate) - eventDate;
        }

        result = result >= 0 ? (result) / 1000 + (("countdown".equalsIgnoreCase(countdown.type)) ? 1 : 0) : 0;

        return result;
    }

    /**
     * Adds the target zone's offset and subtracts the default zone's offset, both taken at msecs;
     * a device at UTC+1 with a UTC+3 target adds 7200000 ms. With no model, no zone data or a
     * blank name, msecs is returned unchanged, and an unknown name gives GMT from
     * TimeZone.getTimeZone.
     */
    private long adjustTimeZone(long msecs) {
        ClockWidgetModel clock = getCountdownModel();
        if (clock != null && clock.timeZoneData != null && StringUtils.isNotBlank(clock.timeZoneData.name)){
            TimeZone targetTZ = TimeZone.getTimeZone(clock.timeZoneData.name);
            long osTimeMsecs = Calendar.getInstance().getTimeZone().getOffset(msecs);
            long targetTimeMsecs = targetTZ.getOffset(msecs);

            long localTimeMsecs = msecs - osTimeMsecs;
            msecs = localTimeMsecs + targetTimeMsecs;
        }

        return msecs;

}

}
