package com.evbetia.player.model.widget.touch.data;

import com.google.gson.annotations.Expose;

/**
 * Model data for touch widget action
 */

public class TouchHttpRequestModel {

    /**
     * Url of http request with templates
     * <p>
     * This url will be used by HTTP request action
     */
    @Expose
    public String url;

}
