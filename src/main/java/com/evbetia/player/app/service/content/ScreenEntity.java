package com.evbetia.player.app.service.content;

import org.apache.commons.lang3.StringUtils;

/**
 * A screen of the user's company, as listed by the server.
 */
public class ScreenEntity {
    public String key;
    public String name;

    public String getLabel() {
        return StringUtils.isBlank(name) ? getKeyLabel(key) : name;
    }

    /**
     * Label of a screen known only by its key.
     */
    public static String getKeyLabel(String key) {
        return StringUtils.isBlank(key) ? "" : "Screen key: " + key;
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
