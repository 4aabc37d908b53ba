package com.evbetia.player.model.widget.weather;

import com.evbetia.player.app.conf.IAppContext;

/**
 * Picks the weather service of a widget.
 */
public class WeatherServiceFactory {

    /**
     * @param isNew whether the widget is a V2 weather widget
     */
    public IWeatherService createWeatherService(IAppContext appContext, boolean isNew) {
        return new WeatherService(appContext, isNew);
    }
}
