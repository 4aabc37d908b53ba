package com.evbetia.player.model.widget.weather;

import java.io.InputStream;

/**
 * A weather source: where the data of a location is fetched, and how it is read.
 */
public interface IWeatherService {

    /** Names the service's cache folder. */
    String getId();

    /**
     * @param days forecast days to fetch, today included; 0 for current conditions only
     */
    String getUrl(LocationData location, String rootKey, int days);

    /**
     * @param day 0 for current conditions, n for the forecast of day n - 1 (1 is today)
     */
    WeatherData parseData(InputStream data, LocationData location, int day) throws Exception;
}
