package com.evbetia.player.model.widget.yammer;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

/**
 * Stored access token of the Yammer account the widgets read.
 */
public class YammerTokenData extends ModelData {

    @Expose
    public String token = "";

    @Expose
    public String userName;
}
