/*
 * Parses the forecast days of a weather JSON answer into ForecastDay values and renders them as
 * text lines. parseForecastFromJson finds the "forecast.forecastday" array through
 * getForecastDays, skips its first entry and builds one ForecastDay per later entry that has a
 * "day" object, reading fields with WeatherService's null-tolerant getters. formatForecastContent
 * joins those days into newline-separated lines, and formatTemperature picks the units.
 * WeatherService.parseData also uses getForecastDays and toIconUrl when it reads a single day, so
 * both readers see the same array and icon URLs.
 */
package com.evbetia.player.model.widget.weather;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads the forecast days of a weather answer (see WeatherService) and formats them as text.
 */
public class ForecastDataHelper {

    /**
     * One forecast day. iconUrl is replaced by the local icon file once loaded.
     */
    public static class ForecastDay {
        public String dayName;
        public String date;
        public int high_c;
        public int low_c;
        public int high_f;
        public int low_f;
        public String condition;
        public String iconUrl;

        public ForecastDay(String dayName, String date, int high_c, int low_c, int high_f, int low_f, String condition, String iconUrl) {
            this.dayName = dayName;
            this.date = date;
            this.high_c = high_c;
            this.low_c = low_c;
            this.high_f = high_f;
            this.low_f = low_f;
            this.condition = condition;
            this.iconUrl = iconUrl;
        }
    }

    /**
     * The days after today, at most forecastDays; empty when the answer has none.
     */
    public static List<ForecastDay> parseForecastFromJson(String json, int forecastDays) {
        List<ForecastDay> result = new ArrayList<>();
        // A top-level value that is not a JSON object makes getAsJsonObject throw. A missing
        // forecast section only yields an empty list.
        JsonArray days = getForecastDays(new JsonParser().parse(json).getAsJsonObject());
        if (days == null) {
            return result;
        }
        // The input pattern is numeric, so a fixed English locale reads it on any device, while
        // the two output formats use the default locale so day and month names are localized. All
        // three are built per call because SimpleDateFormat keeps mutable state.
        SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        // The first day is today, shown by the current conditions.
        for (int i = 1; i < days.size() && result.size() < forecastDays; i++) {
            // An entry that is not a JSON object makes getAsJsonObject throw.
            JsonObject entry = days.get(i).getAsJsonObject();
            JsonObject day = WeatherService.getObject(entry, "day");
            // Skipped entries don't count toward forecastDays, so a later entry can still fill the
            // slot.
            if (day == null) {
                continue;
            }
            String dayName = null;
            String date = WeatherService.getString(entry, "date");
            // A readable date yields the full weekday name and a "MMM dd" date. An unreadable one
            // is kept as raw text in both fields. A missing date leaves both null.
            if (date != null) {
                try {
                    Date d = inFormat.parse(date);
                    dayName = dayFormat.format(d);
                    date = dateFormat.format(d);
                } catch (ParseException e) {
                    dayName = date;
                }
            }
            // A missing condition object is passed on as null, and getString then gives null text
            // and icon.
            JsonObject condition = WeatherService.getObject(day, "condition");
            result.add(new ForecastDay(dayName, date,
                    WeatherService.getInt(day, "maxtemp_c"), WeatherService.getInt(day, "mintemp_c"),
                    WeatherService.getInt(day, "maxtemp_f"), WeatherService.getInt(day, "mintemp_f"),
                    WeatherService.getString(condition, "text"),
                    toIconUrl(WeatherService.getString(condition, "icon"))));
        }
        return result;
    }

    /**
     * One line per day, e.g. "Monday: 22°C / 18°C, Sunny"; both units show as "22°C (72°F) / 18°C
     * (64°F)".
     */
    public static String formatForecastContent(List<ForecastDay> days, boolean showCelsius, boolean showFahrenheit, int forecastDays) {
        // forecastDays is enforced again here, so a list longer than the limit still prints only
        // that many lines.
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (ForecastDay day : days) {
            if (count >= forecastDays) {
                break;
            }
            // A newline goes only between lines, so two days give "Monday: …\nTuesday: …" with no
            // trailing newline. An empty list or forecastDays 0 gives "".
            if (count > 0) {
                sb.append('\n');
            }
            // Falls back to the date text when the weekday could not be derived.
            sb.append(day.dayName != null ? day.dayName : day.date).append(": ");
            sb.append(formatTemperature(day.high_c, day.high_f, showCelsius, showFahrenheit));
            sb.append(" / ");
            sb.append(formatTemperature(day.low_c, day.low_f, showCelsius, showFahrenheit));
            // The comma is written only together with a condition, so a day without one ends after
            // the low temperature.
            if (day.condition != null) {
                sb.append(", ").append(day.condition);
            }
            count++;
        }
        return sb.toString();
    }

    private static String formatTemperature(int c, int f, boolean showCelsius, boolean showFahrenheit) {
        // Fahrenheit alone gives "72°F", and both flags give "22°C (72°F)". Celsius alone, or
        // neither flag, gives "22°C", so Celsius is the default.
        if (showFahrenheit && !showCelsius) {
            return f + "\u00B0F";
        }
        if (showFahrenheit) {
            return c + "\u00B0C (" + f + "\u00B0F)";
        }
        return c + "\u00B0C";
    }

    /**
     * Returns null when there is no "forecast" object or "forecastday" is not an array, and
     * callers treat that as "no days". json itself must not be null.
     */
    static JsonArray getForecastDays(JsonObject json) {
        JsonObject forecast = WeatherService.getObject(json, "forecast");
        JsonElement days = forecast != null ? forecast.get("forecastday") : null;
        return days != null && days.isJsonArray() ? days.getAsJsonArray() : null;
    }

    /**
     * Icons may come without a scheme ("//host/icon.png").
     */
    static String toIconUrl(String icon) {
        // Null and empty icons both become null, so callers check only one case.
        if (icon == null || icon.isEmpty()) {
            return null;
        }
        return icon.startsWith("//") ? "https:" + icon : icon;
    }
}
