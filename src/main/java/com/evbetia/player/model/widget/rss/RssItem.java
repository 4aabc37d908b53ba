/*
 * Holds one feed item's fields, filled through setters and read back by getters; the only logic is
 * getId, which falls back to the title so that an item without an id or guid still has a key.
 */
package com.evbetia.player.model.widget.rss;

import java.util.Date;

/**
 * One item (or Atom entry) of a feed.
 */
public class RssItem {

    /**
     * Back link to the holding feed; RssFeed.addRssItem does not fill it, so it stays null until
     * setFeed is called.
     */
    private RssFeed feed;
    private String id;
    private String title;
    private String content;
    private Date pubDate;
    private String imageUrl;
    private String videoUrl;

    public RssFeed getFeed() {
        return feed;
    }

    public void setFeed(RssFeed feed) {
        this.feed = feed;
    }

    /**
     * The id or guid; the title when the item has neither.
     */
    public String getId() {
        // An item titled "News" with no id gives "News"; with neither set, null is returned.
        return id != null ? id : title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
