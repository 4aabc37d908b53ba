/*
 * Event types: an empty marker for updated properties, and one carrying a new skip reason string,
 * stored unchecked.
 */
package com.evbetia.player.util.eventBus;

public class Events {
    public static class PropertiesUpdated {
    }

    public static class SkipReasonUpdate {
        public final String newSkipReason;

        public SkipReasonUpdate(String newSkipReason) {
            this.newSkipReason = newSkipReason;
        }
    }
}
