package com.evbetia.player.model.widget.touch.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped touch action that opens an application by its package name, with extra parameters.
 */
public class TouchOpenApplicationModel {

    @Expose
    @SerializedName("applicationName")
    private String applicationName;

    @Expose
    @SerializedName("additionalParameters")
    private List<TouchOpenApplicationAdditParamsModel> additionalParameters;

    public String getApplicationName() {
        return applicationName;
    }

    public List<TouchOpenApplicationAdditParamsModel> getAdditionalParameters() {
        return additionalParameters;
    }
}
