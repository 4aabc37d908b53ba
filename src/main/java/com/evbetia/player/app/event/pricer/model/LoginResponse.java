/*
 * Gson target for a login reply; tokenType is read but only token is exposed.
 */
package com.evbetia.player.app.event.pricer.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class LoginResponse {

    @SerializedName("tokenType")
    @Expose
    private String tokenType;
    @SerializedName("token")
    @Expose
    private String token;

    public String getToken() {
        return token;
    }
}
