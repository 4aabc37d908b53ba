package com.evbetia.player.model.widget.weather;

import com.google.gson.annotations.Expose;

/**
 * The place a weather widget shows: a city name or coordinates.
 */
public class LocationData {

    @Expose
    public String id;

    @Expose
    public String label;

    @Expose
    public String query;

    @Expose
    public Double latitude;

    @Expose
    public Double longitude;

    /**
     * The id, else the query; widgets of one location share its weather data.
     */
    public String getId() {
        return id != null ? id : getQuery();
    }

    public String getLabel() {
        return label;
    }

    /**
     * What the weather service looks up: the query, else "latitude,longitude", else the label.
     */
    public String getQuery() {
        if (query != null && !query.isEmpty()) {
            return query;
        }
        if (latitude != null && longitude != null) {
            return latitude + "," + longitude;
        }
        return label;
    }
}
