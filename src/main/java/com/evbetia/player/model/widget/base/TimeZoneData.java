package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;

/**
 * Gson-mapped time zone of a clock, by its id (for example "Europe/Paris").
 */
public class TimeZoneData {
    @Expose
    public String name;
}
