/*
 * Holds one remote event as read from or written to JSON by Gson: a company key, a barcode, an
 * event name and a free-form map of event data, with plain getters and setters and a multi-line
 * toString for logging.
 */
package com.evbetia.player.app.event.remote.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Iterator;
import java.util.Map;

public class RemoteEventDataDto {

    @Expose
    @SerializedName("company_key")
    private String companyKey;

    @Expose
    @SerializedName("barcode")
    private String barcode;

    @Expose
    @SerializedName("event")
    private String event;

    /**
     * Read from either "event_data" or "eventData"; Gson always writes it back as "event_data".
     */
    @Expose
    @SerializedName(value = "event_data", alternate = "eventData")
    private Map<String, Object> eventData;


    public String getCompanyKey() {
        return companyKey;
    }

    public void setCompanyKey(String companyKey) {
        this.companyKey = companyKey;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public Map<String, Object> getEventData() {
        return eventData;
    }

    public void setEventData(Map<String, Object> eventData) {
        this.eventData = eventData;
    }

    /**
     * Event data is listed one "key - value" line per entry in map iteration order, so {"value":
     * "36.8"} gives "Event data: value - 36.8\n"; a null map leaves that section empty and null
     * values print as "null".
     */
    @Override
    public String toString() {
        StringBuilder eventDataSb = new StringBuilder();
        String key, value;
        if (this.eventData != null) {
            Iterator<String> keysIt = this.eventData.keySet().iterator();
            while (keysIt.hasNext()) {
                key = keysIt.next();
                value = String.valueOf(this.eventData.get(key));

                eventDataSb.append(key).append(" - ").append(value).append("\n");
            }
        }

        return "Company key: " + this.companyKey + "\n" +
                "Barcode: " + this.barcode + "\n" +
                "Event: " + this.event + "\n" +
                "Event data: " + eventDataSb.toString();
    }
}
