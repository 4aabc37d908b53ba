/*
 * Builds the app-server weather URL for a location and parses the JSON answer into a WeatherData
 * for either current conditions or one forecast day. getUrl and parseData work as a pair:
 * parseData fails when the answer holds fewer forecast entries than the day asked for, so the days
 * value sent in the URL must cover that day. The package-private getters are null-tolerant readers
 * that ForecastDataHelper also uses. isNew changes only the id, and with it the cache folder.
 */
package com.evbetia.player.model.widget.weather;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.HttpUtil;
import com.evbetia.player.util.Strings;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Weather through the app server's weather route. The answer holds "location", "current" and
 * "forecast.forecastday" (one entry per day, today first), each condition with its text, code and
 * icon.
 */
public class WeatherService implements IWeatherService {

    private static final String WEATHER_URL = "PlayerBackend/weather/forecast";

    final IAppContext appContext;
    final boolean isNew;

    public WeatherService(IAppContext appContext, boolean isNew) {
        this.appContext = appContext;
        this.isNew = isNew;
    }

    @Override
    public String getId() {
        // V2 widgets get their own cache folder, so cached answers of the two widget kinds are
        // kept apart.
        return isNew ? "weatherV2" : "weather";
    }

    @Override
    public String getUrl(LocationData location, String rootKey, int days) {
        // A missing location or query sends an empty q parameter rather than the text "null".
        String query = location != null && location.getQuery() != null ? location.getQuery() : "";
        // The path and query are relative and getAppServerUrl resolves them. A null rootKey
        // becomes an empty ck, and the access service's fetch parameters come last.
        return appContext.getAppServerUrl(WEATHER_URL + "?q=" + HttpUtil.encodeUrl(query)
                + "&days=" + days
                + "&ck=" + HttpUtil.encodeUrl(rootKey != null ? rootKey : "")
                + "&" + appContext.getAccessService().getFetchParams());
    }

    @Override
    public WeatherData parseData(InputStream data, LocationData location, int day) throws Exception {
        // The stream is decoded as UTF-8, and a top-level value that is not an object makes
        // getAsJsonObject throw.
        JsonObject json = new JsonParser().parse(new InputStreamReader(data, Strings.UTF8)).getAsJsonObject();
        JsonElement error = json.get("error");
        // Any "error" member aborts with an exception that carries its JSON text, so callers get a
        // failure instead of an empty WeatherData.
        if (error != null) {
            throw new IllegalStateException("weather error: " + error);
        }
        WeatherData weather = new WeatherData();
        JsonObject place = getObject(json, "location");
        // The title prefers the location's own label, then the answer's location name, and
        // otherwise stays null.
        weather.title = location != null && location.getLabel() != null ? location.getLabel()
                : place != null ? getString(place, "name") : null;

        JsonObject condition;
        // Negative days are treated like 0, meaning current conditions.
        if (day <= 0) {
            JsonObject current = getObject(json, "current");
            if (current == null) {
                throw new IllegalStateException("no current weather");
            }
            weather.temperature_c = getInt(current, "temp_c");
            weather.temperature_f = getInt(current, "temp_f");
            weather.humidity = getInt(current, "humidity");
            weather.visibility_km = getInt(current, "vis_km");
            weather.visibility_mi = getInt(current, "vis_miles");
            condition = getObject(current, "condition");
        } else {
            // Day n reads index n - 1, so day 1 is today. For example, day 3 needs at least three
            // entries and reads index 2.
            JsonArray days = ForecastDataHelper.getForecastDays(json);
            if (days == null || days.size() < day) {
                throw new IllegalStateException("no forecast for day " + day);
            }
            JsonObject dayData = getObject(days.get(day - 1).getAsJsonObject(), "day");
            if (dayData == null) {
                throw new IllegalStateException("no forecast for day " + day);
            }
            // A forecast day reports its maximum as the temperature and the day averages for
            // humidity and visibility.
            weather.temperature_c = getInt(dayData, "maxtemp_c");
            weather.temperature_f = getInt(dayData, "maxtemp_f");
            weather.humidity = getInt(dayData, "avghumidity");
            weather.visibility_km = getInt(dayData, "avgvis_km");
            weather.visibility_mi = getInt(dayData, "avgvis_miles");
            condition = getObject(dayData, "condition");
        }
        // Without a condition object, condition and image stay null and conditionCode stays 0,
        // which WeatherData treats as no data.
        if (condition != null) {
            weather.condition = getString(condition, "text");
            weather.conditionCode = getInt(condition, "code");
            weather.image = ForecastDataHelper.toIconUrl(getString(condition, "icon"));
        }
        return weather;
    }

    /**
     * Unlike getString and getInt, o must not be null here. A member that is not an object also
     * yields null.
     */
    static JsonObject getObject(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static String getString(JsonObject o, String name) {
        JsonElement e = o != null ? o.get(name) : null;
        // An explicit JSON null counts as missing.
        return e != null && !e.isJsonNull() ? e.getAsString() : null;
    }

    /**
     * Rounded; 0 when missing.
     */
    static int getInt(JsonObject o, String name) {
        JsonElement e = o != null ? o.get(name) : null;
        // Values are rounded with Math.round, so 21.5 becomes 22 and -0.5 becomes 0. A missing or
        // null member gives 0.
        return e != null && !e.isJsonNull() ? (int) Math.round(e.getAsDouble()) : 0;
    }
}
