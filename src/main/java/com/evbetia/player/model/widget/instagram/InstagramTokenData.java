/*
 * Holds stored Instagram credentials and checks their expiry, comparing expireTime in seconds with
 * the current time.
 */
package com.evbetia.player.model.widget.instagram;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.util.time.TimeProvider;

public class InstagramTokenData extends ModelData {

    @Expose
    public String appId;

    @Expose
    public String userName;

    @Expose
    public String userId;

    @Expose
    public String token = "";

    @Expose
    public Long expireTime;

    public boolean isExpired() {
        return expiresIn(0);
    }

    /**
     * Converts the millisecond lead to seconds: expiresInDays(1) subtracts 86,400 and is true when
     * the token expires within that day.
     */
    public boolean expiresIn(long t) {
        return expireTime - t / 1000 < TimeProvider.currentTimeMillis() / 1000;
    }

    public boolean expiresInDays(long days) {
        return expiresIn(days * 24 * 60 * 60 * 1000);
    }

    public boolean isValid() {
        return this.userName != null && this.userId != null && this.token != null && this.appId != null && !this.isExpired();
    }

    /**
     * Returns the query fragment with a leading "&".
     */
    public String getUrlToken() {
        return "&access_token=" + token;
    }
}
