/*
 * Holds one playlist, its items and its schedule, and passes every lifecycle and loading call from
 * the parent element down to each item. mergeFromOld swaps in unchanged item instances from the
 * previous playlist and terminates the rest. modified compares two playlists by key, size,
 * schedule and items in order. getScheduling resolves the schedule once and caches it.
 */
package com.evbetia.player.model;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.schedule.PlayScheduleValidator;
import com.evbetia.player.model.item.schedule.models.LegacySchedule;
import com.evbetia.player.model.item.schedule.models.SchedulingConfig;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.Nullable;
import org.koin.java.KoinJavaComponent;

public class PlaylistModel extends ModelElement<PlaylistModel> {
    @Expose
    private String playlistKey;
    @Expose
    private List<PlaylistItem<?>> playlistItems;

    @Expose
    protected @Nullable SchedulingConfig schedulingConfig;

    @Expose
    protected @Nullable LegacySchedule simpleSchedule;

    /**
     * A cached read-only view of playlistItems, created by getPlaylistItems and cleared by
     * mergeFromOld.
     */
    private List<PlaylistItem<?>> immutablePlaylistItems;

    /**
     * Resolved from the Koin container on first use of getValue.
     */
    private final Lazy<PlayScheduleValidator> scheduleValidator = KoinJavaComponent.<PlayScheduleValidator>inject(PlayScheduleValidator.class);

    public PlaylistModel() {
        super();
        setUpdateHandler(new NotifyUpdateHandler<>(this));
    }

    public PlaylistModel(String playlistKey, List<PlaylistItem<?>> playlistItems) {
        super();
        setUpdateHandler(new NotifyUpdateHandler<>(this));
        this.playlistItems = playlistItems;
        this.playlistKey = playlistKey;
    }

    public void setupPlaylist(ScreenPlayerModel screenModel) {
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.setup(screenModel, this, playlistKey);
        }
    }

    @Override
    public void init(int order) {
        super.init(order);
        // An empty list sets the error text, but the call still completes.
        if (getPlaylistItems().size() == 0) {
            setErrorText("no items to display");
        }
        // Children get consecutive orders starting at the playlist's own order.
        int childOrder = order;
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.init(childOrder++);
        }
    }

    @Override
    public void activateUpdate() {
        // The playlist activates before its items and deactivates after them, so the order
        // reverses between the two calls.
        super.activateUpdate();
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.activateUpdate();
        }
    }

    @Override
    public void deactivateUpdate() {
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.deactivateUpdate();
        }
        super.deactivateUpdate();
    }

    @Override
    public void terminate() {
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.terminate();
        }
        super.terminate();
    }

    @Override
    public void runUpdate() {
        super.runUpdate();
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.runUpdate();
        }
    }

    @Override
    public void preload(int order) {
        super.preload(order);
        // Only the playlist gets the caller's order. The items get 0, 1, 2 and so on in list
        // order.
        order = 0;
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.preload(order++);
        }
    }

    @Override
    public boolean isLoadingElementsFinished() {
        // Children are checked only after the playlist itself has loaded. A true answer is cached
        // in isLoadingChildrenFinished, so the items are not asked again until
        // retryFailedDownloads clears it.
        boolean result = isLoadComplete();
        if (result && !isLoadingChildrenFinished) {
            boolean itemsComplete = true;
            for (PlaylistItem<?> item : getPlaylistItems()) {
                if (!item.isLoadingElementsFinished()) {
                    itemsComplete = false;
                    break;
                }
            }
            result = isLoadingChildrenFinished = itemsComplete;
        }
        return result;
    }

    @Override
    public void resetFailedDownloads() {
        childrenRetry.resetFailedDownloads(getPlaylistItems());
    }

    @Override
    public boolean retryFailedDownloads() {
        if (childrenRetry.retryFailedDownloads(getPlaylistItems())) {
            // A retry has started, so the cached children-finished flag must be cleared, or
            // isLoadingElementsFinished would keep reporting true.
            isLoadingChildrenFinished = false;
            return true;
        } else {
            return false;
        }
    }

    IUpdateHandler.ListDownloadRetry childrenRetry = new IUpdateHandler.ListDownloadRetry();

    @Override
    public boolean isCompletelyLoaded() {
        return super.isCompletelyLoaded() && childrenRetry.isLoadChildrenComplete(getPlaylistItems());
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> items) {
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.getLoadingElements(items);
        }
    }

    /**
     * A null list gives an empty list. Otherwise callers get the cached unmodifiable view, which
     * cannot be used to change the items.
     */
    public List<PlaylistItem<?>> getPlaylistItems() {
        if (playlistItems != null) {
            if (immutablePlaylistItems == null) {
                immutablePlaylistItems = Collections.unmodifiableList(playlistItems);
            }
            return immutablePlaylistItems;
        } else
            return Collections.emptyList();
    }

    public String getPlaylistKey() {
        return playlistKey;
    }

    /**
     * Needs playlistItems to be non-null.
     */
    public void mergeFromOld(PlaylistModel oldPlaylist) {
        if (oldPlaylist != null && oldPlaylist.playlistItems != null) {
            Map<String, PlaylistItem<?>> newItems = new HashMap<>(playlistItems.size());
            Map<String, PlaylistItem<?>> unchangedItems = new HashMap<>(oldPlaylist.playlistItems.size());
            Set<String> changedItems = new HashSet<>();

            for (PlaylistItem<?> item : playlistItems) {
                newItems.put(item.getItemId(), item);
            }

            for (PlaylistItem<?> item : oldPlaylist.playlistItems) {
                PlaylistItem<?> newItem = newItems.get(item.getItemId());
                if (newItem != null) {
                    if (!newItem.modified(item)) {
                        unchangedItems.put(item.getItemId(), item);
                    } else {
                        // Replaced items are deactivated before termination, as in
                        // deactivateUpdate followed by terminate.
                        item.deactivateUpdate();
                        item.terminate();
                        changedItems.add(item.getItemId());
                    }
                } else {
                    if (isLogDebug()) {
                        logDebug("PLAYLIST item removed " + item.getType() + " " + item.getLogCreativeKey());
                    }
                    item.deactivateUpdate();
                    item.terminate();
                }
            }

            for (int i = 0; i < playlistItems.size(); i++) {
                PlaylistItem<?> newItem = playlistItems.get(i);
                PlaylistItem<?> oldItem = unchangedItems.get(newItem.getItemId());
                if (oldItem != null) {
                    // The old instance, with whatever state it holds, takes the new item's slot,
                    // and the new instance is dropped.
                    playlistItems.set(i, oldItem);
                    if (isLogDebug()) {
                        logDebug("PLAYLIST item unchanged " + oldItem.getType() + " " + oldItem.getLogCreativeKey());
                    }
                } else {
                    if (isLogDebug()) {
                        if (changedItems.contains(newItem.getItemId())) {
                            logDebug("PLAYLIST item changed " + newItem.getType() + " " + newItem.getLogCreativeKey());
                        } else {
                            logDebug("PLAYLIST item added " + newItem.getType() + " " + newItem.getLogCreativeKey());
                        }
                    }
                }

            }
        } else if (isLogDebug()) {
            for(int i=0; i < playlistItems.size(); i++){
                logDebug("PLAYLIST created " + playlistItems.get(i).getType() + " " + playlistItems.get(i).getLogCreativeKey());
            }
        }
        // Clears the cached view so the next getPlaylistItems call wraps the current list again.
        immutablePlaylistItems = null;
    }

    /**
     * Items are compared position by position, so a reorder alone counts as modified. Both lists
     * must be non-null once the key check passes.
     */
    public boolean modified(PlaylistModel oldPlaylist) {
        if (this == oldPlaylist) {
            return false;
        }
        if (oldPlaylist == null || ObjectUtils.notEqual(playlistKey, oldPlaylist.playlistKey)) {
            return true;
        }
        if (playlistItems.size() != oldPlaylist.playlistItems.size()) {
            return true;
        }
        if (ObjectUtils.notEqual(getScheduling(), oldPlaylist.getScheduling())) {
            return true;
        }
        for (int i = 0; i < playlistItems.size(); i++) {
            if (playlistItems.get(i).modified(oldPlaylist.playlistItems.get(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot downloadStatus) {
        for (PlaylistItem<?> item : getPlaylistItems()) {
            item.getDownloadStatus(downloadStatus);
        }
    }

    /**
     * The result is computed on first call and cached. A simple schedule is converted once, and
     * with neither schedule set the shared empty config is used. Later changes to simpleSchedule
     * are not seen once schedulingConfig is set.
     */
    public SchedulingConfig getScheduling() {
        if (schedulingConfig == null) {
            if (simpleSchedule != null) {
                schedulingConfig = simpleSchedule.asSchedulingConfig();
            } else {
                schedulingConfig = SchedulingConfig.getEMPTY_CONFIG();
            }
        }
        return schedulingConfig;
    }

    /**
     * Decides playability from the schedule alone, using the injected validator.
     */
    public boolean isAllowedToPlay() {
        return this.scheduleValidator.getValue().isAllowedToPlay(getScheduling());
    }
}
