package com.evbetia.player.model.widget.rss;

import com.google.gson.annotations.Expose;

/**
 * Feed settings of an RSS rolling text.
 */
public class RssFormatData {

    @Expose
    public String url;

    /** Minutes between reloads. */
    @Expose
    public int reloadInterval = 15;

    /** Items read from the feed; 0 or less reads 10. */
    @Expose
    public int maxEntryCount = 10;

    /**
     * The item's title (HTML is reduced to text when the content is prepared).
     */
    public String formatRssTitle(RssItem item) {
        return item.getTitle();
    }

    /**
     * The item's content or description.
     */
    public String formatRssText(RssItem item) {
        return item.getContent();
    }
}
