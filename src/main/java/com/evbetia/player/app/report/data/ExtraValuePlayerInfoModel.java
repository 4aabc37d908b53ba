package com.evbetia.player.app.report.data;

/**
 * One custom key/value pair sent with the player info.
 */
public class ExtraValuePlayerInfoModel {
    private String key;
    private String value;

    public ExtraValuePlayerInfoModel(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
