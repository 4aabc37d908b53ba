/*
 * JSON-mapped content of a composite item: its metadata, media references, popup configs and a
 * root widget model. Lifecycle and status calls are forwarded to that model. setup must run before
 * init and preload, because it stores the player and playlist key and passes the item, key and
 * media references on to the widget model.
 */
package com.evbetia.player.model.item;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.item.config.popup.PopupConfig;
import com.evbetia.player.model.widget.RootWidgetModel;

import java.util.ArrayList;
import java.util.List;

public class CompositeItemContent {
    @Expose
    public String content;
    @Expose
    public long modifiedDate;
    @Expose
    public int duration;
    @Expose
    public String key;
    @Expose
    public List<String> mediaReferences = new ArrayList<String>();
    @Expose
    public List<PopupConfig> eventsConfig;

    @Expose
    public volatile RootWidgetModel contentObject;

    ScreenPlayerModel player;
    String playlistKey;

    /**
     * Requires contentObject to be non-null, as do init, preload and getCreativeSkipReason.
     * markAccessed and getDownloadStatus instead do nothing when it is null.
     */
    public void setup(CompositeItem item, ScreenPlayerModel player, String playlistKey) {
        this.playlistKey = playlistKey;
        this.player = player;
        contentObject.setup(item, player, playlistKey, key, mediaReferences);
    }

    public void init(int order) {
        contentObject.init(order);
    }

    public void preload(int order) {
        contentObject.preload(order);
    }

    public void markAccessed() {
        if (contentObject!=null){
            contentObject.markAccessed();
        }
    }

    public void getDownloadStatus(DownloadStatusSnapshot stat) {
        if (contentObject!=null) {
            contentObject.getDownloadStatus(stat);
        }
    }

   public String getCreativeSkipReason() {
        return contentObject.getCreativeSkipReason();
    }
}
