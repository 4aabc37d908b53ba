package com.evbetia.player.model;

import com.evbetia.player.model.collection.ModelCollection;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.util.WeakListenerList;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.apache.commons.lang3.ObjectUtils;

/**
 * A screen as the backend sends it (getScreenPlaylistUrl): its playlists and the keys of the
 * screen, its company and its player configuration. The first playlist is the main one.
 */
public class ScreenModel extends ModelCollection<ScreenModel> {

    @Expose
    private String screenKey;
    @Expose
    private String companyKey;
    @Expose
    private List<PlaylistModel> playlists;
    @Expose
    public String confKey;
    @Expose
    public Long confModified;
    @Expose
    private List<JsonObject> socialAuditItems;

    /**
     * Tells the listeners (the screen presenter) that an item asks to be skipped, with the reason.
     */
    public final WeakListenerList<PlaylistItem<?>, String> skipCreativeEvent = new WeakListenerList<>();

    /**
     * Latest modified time of each composite creative of the screen, built on first use.
     */
    public final Lazy<ScreenCompositeModified> compositeModifiedTs = LazyKt.lazy(() -> new ScreenCompositeModified(this));

    private volatile String recentPlaylistKey;
    private volatile String recentPlaylistItemKey;

    public ScreenModel() {
        super();
        setUpdateHandler(new NotifyUpdateHandler<>(this));
    }

    public String getScreenKey() {
        return screenKey;
    }

    public String getCompanyKey() {
        return companyKey;
    }

    public List<PlaylistModel> getPlaylists() {
        return playlists != null ? Collections.unmodifiableList(playlists) : Collections.<PlaylistModel>emptyList();
    }

    @Override
    public Iterable<PlaylistModel> getModelChildren() {
        return getPlaylists();
    }

    /**
     * Key of the first playlist, null when the screen has none.
     */
    public String getMainPlaylistKey() {
        List<PlaylistModel> list = getPlaylists();
        return list.isEmpty() ? null : list.get(0).getPlaylistKey();
    }

    public boolean hasItems() {
        for (PlaylistModel playlist : getPlaylists()) {
            if (!playlist.getPlaylistItems().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public List<JsonObject> getSocialAuditItems() {
        return socialAuditItems != null ? socialAuditItems : Collections.<JsonObject>emptyList();
    }

    /**
     * The items play starts with: the first playable item of each playlist; null when there is
     * none.
     */
    public List<PlaylistItem<?>> getStartItems() {
        List<PlaylistItem<?>> startItems = new ArrayList<>();
        for (PlaylistModel playlist : getPlaylists()) {
            for (PlaylistItem<?> item : playlist.getPlaylistItems()) {
                if (item.isAllowedToPlay() && !item.getPlayOnlyOnEvent()) {
                    startItems.add(item);
                    break;
                }
            }
        }
        return startItems.isEmpty() ? null : startItems;
    }

    public String getRecentPlaylistKey() {
        return recentPlaylistKey;
    }

    public String getRecentPlaylistItemKey() {
        return recentPlaylistItemKey;
    }

    /**
     * Remembers the item played last, so play can resume there (setting resumePlaylist).
     */
    public void setRecentPlaylistItem(String playlistKey, String playlistItemKey) {
        this.recentPlaylistKey = playlistKey;
        this.recentPlaylistItemKey = playlistItemKey;
    }

    /**
     * Whether the playlists differ from those of the old screen (in keys, order, schedule or
     * items).
     */
    public boolean modified(ScreenModel old) {
        if (old == this) {
            return false;
        }
        if (old == null) {
            return true;
        }
        List<PlaylistModel> list = getPlaylists();
        List<PlaylistModel> oldList = old.getPlaylists();
        if (list.size() != oldList.size()) {
            return true;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).modified(oldList.get(i))) {
                return true;
            }
        }
        return ObjectUtils.notEqual(screenKey, old.screenKey);
    }

    /**
     * Takes over the unchanged items of the old screen's playlists (same playlist key) and stops
     * the items of the old playlists that are gone.
     */
    public void mergeFromOld(ScreenModel old) {
        Map<String, PlaylistModel> oldPlaylists = new HashMap<>();
        if (old != null && old != this) {
            for (PlaylistModel playlist : old.getPlaylists()) {
                oldPlaylists.put(playlist.getPlaylistKey(), playlist);
            }
            recentPlaylistKey = old.recentPlaylistKey;
            recentPlaylistItemKey = old.recentPlaylistItemKey;
        }
        for (PlaylistModel playlist : getPlaylists()) {
            playlist.mergeFromOld(oldPlaylists.remove(playlist.getPlaylistKey()));
        }
        for (PlaylistModel removed : oldPlaylists.values()) {
            for (PlaylistItem<?> item : removed.getPlaylistItems()) {
                item.deactivateUpdate();
                item.terminate();
            }
        }
    }

    public void setupPlaylist(ScreenPlayerModel player) {
        for (PlaylistModel playlist : getPlaylists()) {
            playlist.setupPlaylist(player);
        }
    }

    /**
     * Starts loading every item (preload) and initializes the playlists.
     */
    public void preloadAndInit() {
        preload(0);
        init(0);
    }

    /**
     * Called by an item (through its player) that asks to be skipped.
     */
    public void onSkipCreative(PlaylistItem<?> item, String reason) {
        skipCreativeEvent.update(item, reason);
    }

    @Override
    public String getDisplayName() {
        return "Screen " + screenKey;
    }
}
