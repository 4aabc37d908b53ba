/*
 * Enum singleton holding one shared Guava EventBus; every get() call returns that same bus.
 */
package com.evbetia.player.util.eventBus;

import com.google.common.eventbus.EventBus;

public enum EventBusInstance {
    INSTANCE;

    private final EventBus bus;

    private EventBusInstance() {
        this.bus = new EventBus();
    }

    public static EventBus get() {
        return INSTANCE.bus;
    }
}
