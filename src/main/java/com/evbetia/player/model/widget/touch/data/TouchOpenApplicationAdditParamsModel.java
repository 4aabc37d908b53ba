package com.evbetia.player.model.widget.touch.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped key and value passed to an opened application as an intent extra (or, for serial
 * events, the command sent).
 */
public class TouchOpenApplicationAdditParamsModel {

    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("value")
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
