/*
 * Gson model of an event POST body: a name plus a list of name/value pairs, filled in through the
 * serialized JSON keys.
 */
package com.evbetia.player.app.webserver.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of a POST to the event uri: {"eventName": .., "eventData": [{"name": .., "value": ..}]}.
 */
public class Event {

    @Expose
    @SerializedName("eventName")
    private String eventName;

    /**
     * Stays null when the JSON has no eventData key, so callers must check it before iterating.
     */
    @Expose
    @SerializedName("eventData")
    private List<EventData> eventData;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public List<EventData> getEventData() {
        return eventData;
    }

    public void setEventData(List<EventData> eventData) {
        this.eventData = eventData;
    }
}
