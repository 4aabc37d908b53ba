/*
 * Routes incoming events to playlist items. setScreenModel registers each playlist item of the
 * screen into one EventPlaylistIems per event type. onEvent reports whitelisted events at once,
 * picks the item with the lowest trigger count across the given types, and hands a
 * PlaylistItemTrigger to the playlist presenter. onTrigger then advances that item's count. The
 * screen model and presenter are held weakly, so once the presenter is gone, events go unhandled.
 */
package com.evbetia.player.app.event;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.remote.RemoteEventsProvider;
import com.evbetia.player.app.service.events.models.RemoteEvent;
import com.evbetia.player.app.service.events.models.RemoteEventData;
import com.evbetia.player.model.PlaylistModel;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.IPlaylistPresenter;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.util.CollectionsUtil;
import com.evbetia.player.util.Pair;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class EventsHandler extends Loggable {

    /**
     * Event types in this set are reported to the presenter with a count of 1 as soon as they
     * arrive, whether or not any playlist item is triggered.
     */
    private static final Set<String> IMMEDIATE_REPORT_EVENTS_WHITELIST =
            CollectionsUtil.immutableSet(new String[]{"RFID:RST", "RFID:HND", "RFID:3."});

    /**
     * Starts as an empty weak reference rather than null, so get() can be called without a null
     * check and returns null until a model is set.
     */
    private WeakReference<ScreenPlayerModel> screenModelRef = new WeakReference<>(null);
    /**
     * Null means no presenter has been set; a set but collected presenter shows as a reference
     * whose get() returns null.
     */
    private WeakReference<IPlaylistPresenter> playlistPresenterReference = null;

    /// eventType -> EventPlaylistIems
    HashMap<String, EventPlaylistIems> eventsToPlaylistItems = new HashMap<>();

    public EventsHandler() {
        super();
    }

    /**
     * The event name is the only event type. Missing data means no creative key and no parameters,
     * so the selection is unrestricted and the trigger is not forced.
     */
    public boolean onRemoteEvent(RemoteEvent remoteEvent) {
        RemoteEventData event = remoteEvent.getData();
        String creativeKey = event == null ? null : event.getCreativeKey();
        Map<String, Object> creativeParams = event == null ? null : event.getCreativeParams();
        return onEvent(Collections.singletonList(remoteEvent.getName()), creativeKey, creativeParams);
    }

    public boolean onEvent(List<String> eventTypes) {
        return onEvent(eventTypes, null, null);
    }

    public boolean onEvent(List<String> eventTypes, String backDoorCreativeKey) {
        return onEvent(eventTypes, backDoorCreativeKey, null);
    }

    /**
     * Returns true only when a playlist item was triggered. Reporting a whitelisted event without
     * a matching item still returns false.
     */
    private boolean onEvent(List<String> eventTypes, String creativeKey, Map<String, Object> creativeParams) {
        if (isLogDebug()) {
            logDebug("onEvent: " + StringUtils.join(eventTypes, ","));
        }

        // Without a live presenter, nothing is reported, nothing is selected, and no trigger
        // counts change.
        IPlaylistPresenter playlistPresenter = tryGetPlaylistPresenter();
        if (playlistPresenter == null) {
            return false;
        }
        // Reporting happens before selection, and its result goes to the presenter along with the
        // trigger.
        boolean reportedToPlaylistPresenter = reportEventIfNeeded(eventTypes, playlistPresenter);
        final PlaylistItemTrigger playlistItemTrigger =
                getPlaylistItemToTrigger(eventTypes, creativeKey, creativeParams);
        if (playlistItemTrigger != null) {
            if (creativeKey != null) {
                /// an explicit creative key marks the event as forced
                playlistItemTrigger.setForced(true);
            }
            playlistPresenter.onEvent(playlistItemTrigger, reportedToPlaylistPresenter);
            return true;
        }

        // A creative key was given but no item matched it, so a warning is logged that names the
        // key and the events.
        if (creativeKey != null) {
            ScreenPlayerModel screenModel = screenModelRef.get();
            String formattedMessage = String.format("no event entry for creative=%s, events=%s", creativeKey, "" + eventTypes);
            logWarning(formattedMessage);
            // A notification is sent only while the screen model is still alive and the shared
            // store's notify flag is on.
            if (screenModel != null && screenModel.getAppContext().getSharedStore().isNotifyOn()) {
                screenModel.dispatchNotification(formattedMessage);
            }
        }
        return false;
    }

    /**
     * @param eventTypes
     * @param playlistPresenter
     * @return is event handled/reported instantly
     */
    private boolean reportEventIfNeeded(List<String> eventTypes, IPlaylistPresenter playlistPresenter) {
        boolean result = false;

        // Each whitelisted entry is reported separately, so a type listed twice is reported twice.
        // The result becomes true if any entry matched.
        for (String eventType : eventTypes) {
            if (IMMEDIATE_REPORT_EVENTS_WHITELIST.contains(eventType)) {
                playlistPresenter.reportEvent(eventType, 1L);
                result = true;
            }
        }

        return result;
    }

    /**
     * Always returns false and never touches local playlist items. The names are joined with no
     * separator, so ["A", "B"] becomes "AB". A RemoteEventsProvider for that string is queued only
     * when the remote-events preference is enabled.
     */
    public boolean onRemoteEvent(List<String> eventTypes) {
        logInfo("EventsHandler - onRemoteEvent - eventTypes: " + eventTypes);
        String eventsName = StringUtils.join(eventTypes, "");
        if (AppContext.getInstance().getSharedStore().isPrefUseRemoteEventsIntegration()) {
            RemoteEventsProvider remoteEventsProvider = new RemoteEventsProvider(eventsName);
            logInfo("EventsHandler - onRemoteEvent - remoteEventsExecutor execute");
            AppContext.getInstance().getRemoteEventsExecutor().execute(remoteEventsProvider);
        }
        return false;
    }

    public PlaylistItemTrigger getPlaylistItemToTrigger(List<String> eventTypes) {
        return getPlaylistItemToTrigger(eventTypes, null, null);
    }

    /**
     * For each event type with registered items, asks for its lowest-count playable item and keeps
     * the one with the smallest count. Example: for types [X, Y] where X's minimum is 2 and Y's is
     * 1, Y wins with trigger 1. The method is synchronized because getMinPlaylistItem also changes
     * state by pruning and resetting.
     */
    public synchronized PlaylistItemTrigger getPlaylistItemToTrigger(List<String> eventTypes,
                                                                     String backDoorCreativeKey,
                                                                     Map<String, Object> creativeParams) {
        long triggers = 0L;
        PlaylistItemTrigger playlistItemTrigger = null;
        PlaylistItem<?> playlistItem = null;
        for (String eventType : eventTypes) {
            if (eventsToPlaylistItems.containsKey(eventType)) {
                Pair<Long, PlaylistItem<?>> minPlaylistItemPair;
                minPlaylistItemPair = eventsToPlaylistItems.get(eventType).getMinPlaylistItem(backDoorCreativeKey);
                if (minPlaylistItemPair == null) {
                    // no eventType in allowed to play playlist items bags
                    continue;
                }
                // The strict comparison keeps the earlier event type in list order when counts
                // tie.
                if (playlistItemTrigger == null
                        || minPlaylistItemPair.first < triggers) {
                    triggers = minPlaylistItemPair.first;
                    playlistItem = minPlaylistItemPair.second;
                    playlistItemTrigger = new PlaylistItemTrigger(playlistItem,
                            eventType, creativeParams, minPlaylistItemPair.first);
                    ScreenPlayerModel screenModel = screenModelRef.get();
                    if (screenModel != null) {
                        // The transition configuration is taken from the shared store for the
                        // winning event type, and only while a screen model is alive.
                        TransitionConf transitionConf = screenModel.getAppContext().getSharedStore().getEventTransitionConf(eventType);
                        if (transitionConf != null) {
                            playlistItemTrigger.setTransitionConf(transitionConf);
                        }
                    }
                }
            }
        }
        return playlistItemTrigger;
    }

    /**
     * Advances the count of the triggered item, so the next event of the same type prefers items
     * triggered fewer times. A trigger whose event type has no registered items is ignored.
     */
    public synchronized void onTrigger(PlaylistItemTrigger playlistItemTrigger) {
        if (isLogDebug()) {
            logDebug("onTrigger: " + playlistItemTrigger);
        }
        EventPlaylistIems eventPlaylistItems =
                eventsToPlaylistItems.get(playlistItemTrigger.getEventType());
        if (eventPlaylistItems == null) {
            return;
        }
        eventPlaylistItems.incrementTriggerAmount(playlistItemTrigger);
    }

    /**
     * Replaces all registrations, so every trigger count restarts at 0. A null model only clears
     * the registrations.
     */
    public synchronized void registerPlaylistItems(ScreenPlayerModel screenPlayerModel) {
        clearRegisteredPlaylistItems();
        if (screenPlayerModel == null) {
            return;
        }
        for (PlaylistModel playlist : screenPlayerModel.getScreen().getPlaylists()) {
            for (PlaylistItem<?> playlistItem : playlist.getPlaylistItems()) {
                registerPlaylistItem(playlistItem);
            }
        }
    }

    /**
     * Takes no lock of its own; registerPlaylistItems calls it while holding the handler's lock.
     * Items without event types are skipped, and one item is added at count 0 under each event
     * type it lists.
     */
    public void registerPlaylistItem(PlaylistItem<?> playlistItem) {
        List<String> eventTypesList = playlistItem.getEventTypesList();
        if (eventTypesList == null || eventTypesList.isEmpty()) {
            return;
        }
        for (String eventType : eventTypesList) {
            if (!eventsToPlaylistItems.containsKey(eventType)) {
                eventsToPlaylistItems.put(eventType, new EventPlaylistIems(eventType));
            }
            EventPlaylistIems eventPlaylistItems = eventsToPlaylistItems.get(eventType);
            eventPlaylistItems.addPlaylistItem(playlistItem);
        }
    }

    public synchronized void clearRegisteredPlaylistItems() {
        eventsToPlaylistItems.clear();
    }

    /**
     * Replaces the weak reference and re-registers the screen's items, which drops all existing
     * trigger counts.
     */
    public void setScreenModel(ScreenPlayerModel screenModel) {
        this.screenModelRef = new WeakReference<>(screenModel);
        registerPlaylistItems(screenModel);
    }

    /**
     * A null argument clears the reference, which makes onEvent return false until a new presenter
     * is set.
     */
    public void setPlaylistPresenter(IPlaylistPresenter playlistPresenter) {
        if (playlistPresenter != null) {
            this.playlistPresenterReference = new WeakReference<>(playlistPresenter);
        } else {
            this.playlistPresenterReference = null;
        }
    }

    private IPlaylistPresenter tryGetPlaylistPresenter() {
        return playlistPresenterReference == null ? null : playlistPresenterReference.get();
    }

}
