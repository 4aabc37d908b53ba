package com.evbetia.player.model.widget.weather;

/**
 * The weather of one day (current conditions for today) as parsed by an IWeatherService.
 * conditionCode 0 means no data.
 */
public class WeatherData {

    public String title;
    public int temperature_c;
    public int temperature_f;
    public String condition;
    public int conditionCode;
    public int humidity;
    public int visibility_km;
    public int visibility_mi;
    /** Icon URL of the condition. */
    public String image;
    /** Local file of the condition icon. */
    public String imagePath;
    public String locationIconUrl;
    public String locationIconPath;
    public long loadTime;

    public String conditionsLabel = "Conditions";
    public String humidityLabel = "Humidity";
    public String visibilityLabel = "Visibility";

    @Override
    public String toString() {
        return "WeatherData{title=" + title + ", temperature_c=" + temperature_c + ", temperature_f=" + temperature_f
                + ", condition=" + condition + ", conditionCode=" + conditionCode + ", humidity=" + humidity
                + ", visibility_km=" + visibility_km + ", visibility_mi=" + visibility_mi + ", image=" + image
                + ", loadTime=" + loadTime + "}";
    }
}
