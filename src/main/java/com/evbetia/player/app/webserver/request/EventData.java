/*
 * One name/value pair of an event's data; it has no setters, so it is read-only once Gson has
 * filled it from "name" and "value".
 */
package com.evbetia.player.app.webserver.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventData {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("value")
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
