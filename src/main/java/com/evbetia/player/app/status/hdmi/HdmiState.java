/*
 * Three HDMI connection states, each carrying the lowercase text that getName returns.
 */
package com.evbetia.player.app.status.hdmi;

public enum HdmiState {
    CONNECTED("connected"),
    DISCONNECTED("disconnected"),
    UNDEFINED("undefined");

    final String name;

    HdmiState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
