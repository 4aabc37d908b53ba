package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

/**
 * Stored access token of the Facebook account the album widgets read.
 */
public class FacebookTokenData extends ModelData {

    @Expose
    public String token = "";

    @Expose
    public String userName;
}
