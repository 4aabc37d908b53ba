package com.evbetia.player.model.widget.rss;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed RSS or Atom feed: its link, title and image, and its items in feed order.
 */
public class RssFeed {

    private String link;
    private String title;
    private String imageUrl;
    private final List<RssItem> rssItems = new ArrayList<RssItem>();

    public List<RssItem> getRssItems() {
        return rssItems;
    }

    public void addRssItem(RssItem item) {
        rssItems.add(item);
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
