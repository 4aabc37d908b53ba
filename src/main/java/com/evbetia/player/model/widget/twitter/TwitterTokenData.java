package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

/**
 * Stored access token of the Twitter account the widget reads.
 */
public class TwitterTokenData extends ModelData {

    @Expose
    public String token;

    @Expose
    public String userName;
}
