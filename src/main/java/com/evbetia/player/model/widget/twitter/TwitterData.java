package com.evbetia.player.model.widget.twitter;

import com.google.gson.annotations.Expose;

/**
 * Settings of a Twitter rolling text: a search query, or the account's timeline when the query is
 * empty.
 */
public class TwitterData {

    @Expose
    public String query;

    @Expose
    public int maxEntryCount = 10;

    /** Minutes between reloads. */
    @Expose
    public int reloadInterval = 5;

    @Expose
    public TwitterTokenData tokenData;

    public TwitterTokenData getTokenData() {
        return tokenData;
    }

    /**
     * The author, as "@name".
     */
    public String formatTwitteTitle(TwitterEntry entry) {
        return entry.getTextTitle();
    }

    public String formatTwitterText(TwitterEntry entry) {
        return entry.getText();
    }
}
