/*
 * Pairs each thermometer state with the event name that getEventName returns.
 */
package com.evbetia.player.app.event.thermometer;

public enum ThermometerEventsType {
    OK("temperature_ok"),
    HIGH("temperature_high");

    private final String eventName;

    ThermometerEventsType(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
