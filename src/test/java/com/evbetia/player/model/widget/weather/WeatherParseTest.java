/*
 * Reads a fixed weather answer through WeatherService.parseData and ForecastDataHelper, and checks
 * that JsonHttpResponseValidator refuses an answer that is not an object. parseData gives current
 * conditions for day 0 and a forecast entry for a later day, uses a location label as title when
 * present, and turns an error object into an IllegalStateException. The forecast helper skips the
 * first day, names the rest in the default locale and formats them in Celsius and Fahrenheit or
 * Fahrenheit only, up to a count.
 */
package com.evbetia.player.model.widget.weather;

import static org.junit.Assert.assertEquals;

import com.evbetia.player.model.update.validators.InvalidResponseException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * How WeatherWidgetModel reads the served weather answer: current conditions, a chosen day, and the forecast text.
 */
public class WeatherParseTest {

    /**
     * Three forecast days; the last has no condition, which shows how formatting handles a missing
     * one.
     */
    private static final String ANSWER = "{\"location\":{\"name\":\"Paris\"},"
            + "\"current\":{\"temp_c\":21.5,\"temp_f\":70.4,\"humidity\":64,\"vis_km\":10,\"vis_miles\":6,"
            + "\"condition\":{\"text\":\"Partly cloudy\",\"code\":1003,\"icon\":\"//icons/116.png\"}},"
            + "\"forecast\":{\"forecastday\":["
            + "{\"date\":\"2026-12-15\",\"day\":{\"maxtemp_c\":22,\"mintemp_c\":14,\"maxtemp_f\":72,\"mintemp_f\":57,\"condition\":{\"text\":\"Sunny\",\"code\":1000}}},"
            + "{\"date\":\"2026-12-16\",\"day\":{\"maxtemp_c\":18,\"mintemp_c\":11,\"maxtemp_f\":64,\"mintemp_f\":52,\"condition\":{\"text\":\"Light rain\",\"code\":1183}}},"
            + "{\"date\":\"2026-12-17\",\"day\":{\"maxtemp_c\":16,\"mintemp_c\":9,\"maxtemp_f\":61,\"mintemp_f\":48}}]}}";

    /**
     * The service is built with null and false, which parsing does not need; day selects current
     * conditions (0) or a forecast day.
     */
    private static WeatherData parse(String json, LocationData location, int day) throws Exception {
        return new WeatherService(null, false).parseData(
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), location, day);
    }

    @Test
    public void currentConditionsAndForecastDaysAreRead() throws Exception {
        WeatherData now = parse(ANSWER, new LocationData(), 0);
        assertEquals("Paris", now.title);
        // Values are rounded: 21.5 becomes 22 and 70.4 becomes 70.
        assertEquals(22, now.temperature_c);
        assertEquals(70, now.temperature_f);
        assertEquals(1003, now.conditionCode);
        // The icon path beginning with "//" is given an https scheme.
        assertEquals("https://icons/116.png", now.image);

        LocationData labelled = new LocationData();
        labelled.label = "Home";
        // The label replaces the location name as title, and day 2 reads the second forecast
        // entry: 18 and "Light rain".
        WeatherData tomorrow = parse(ANSWER, labelled, 2);
        assertEquals("Home", tomorrow.title);
        assertEquals(18, tomorrow.temperature_c);
        assertEquals("Light rain", tomorrow.condition);
    }

    @Test(expected = IllegalStateException.class)
    public void anErrorAnswerIsNoWeather() throws Exception {
        // An error object instead of weather data throws IllegalStateException.
        parse("{\"error\":{\"code\":1006,\"message\":\"No location found\"}}", new LocationData(), 0);
    }

    @Test(timeout = 5000, expected = InvalidResponseException.class)
    public void anAnswerThatIsNoObjectIsRefusedByTheWeatherValidator() throws Exception {
        File answer = File.createTempFile("weather", ".json");
        answer.deleteOnExit();
        Files.write(answer.toPath(), "[{\"temp_c\":21}]".getBytes(StandardCharsets.UTF_8));
        // A top-level array fails validation before the file is committed; the timeout keeps a
        // hang from blocking the run.
        new JsonHttpResponseValidator(null).validateBeforeCommit(answer);
    }

    @Test
    public void forecastSkipsTodayAndFormatsEachDay() {
        Locale locale = Locale.getDefault();
        // US locale so day and month names are English; the previous default is restored in
        // finally.
        Locale.setDefault(Locale.US);
        try {
            // A limit of 5 still yields 2 days, because the first entry counts as today and is
            // skipped.
            List<ForecastDataHelper.ForecastDay> days = ForecastDataHelper.parseForecastFromJson(ANSWER, 5);
            assertEquals(2, days.size());
            assertEquals("Wednesday", days.get(0).dayName);
            assertEquals("Dec 16", days.get(0).date);
            // Both units show Fahrenheit in parentheses, days are joined by a newline, and the day
            // without a condition has no ", text" part.
            assertEquals("Wednesday: 18\u00B0C (64\u00B0F) / 11\u00B0C (52\u00B0F), Light rain\nThursday: 16\u00B0C (61\u00B0F) / 9\u00B0C (48\u00B0F)",
                    ForecastDataHelper.formatForecastContent(days, true, true, 5));
            // With the first flag false only Fahrenheit is shown, and the limit of 1 keeps one
            // day.
            assertEquals("Wednesday: 64\u00B0F / 52\u00B0F, Light rain",
                    ForecastDataHelper.formatForecastContent(days, false, true, 1));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
