/*
 * Keeps the playlist items that react to one event type, grouped in a TreeMap by how many times
 * each has been triggered, with each item held through a weak reference. getMinPlaylistItem scans
 * the counts from lowest upward and returns the first live, matching, playable item together with
 * its count. incrementTriggerAmount then moves that item to the next count, so repeated events
 * rotate through the items. When the elapsed-time day index changes, resetTriggers collapses every
 * count back to zero.
 */
package com.evbetia.player.app.event;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.util.Pair;
import com.evbetia.player.util.time.TimeProvider;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EventPlaylistIems {

    /**
     * Bucket width of 86,400,000 ms. Integer division of the elapsed clock by this width gives a
     * day index, which getMinPlaylistItem compares between calls.
     */
    private static long DAY_MILLIS = 1000 * 60 * 60 * 24L;
    /**
     * Starts at 0, so a first call with a clock reading of 90,000,000 ms gives day index 1 against
     * 0 and triggers a reset.
     */
    long lastEventTimeElapsed = 0;

    /// default triggers == 0
    TreeMap<Long, ArrayList<WeakReference<PlaylistItem<?>>>> triggersToPlaylistItems;
    /**
     * addPlaylistItem accepts only items whose event-type list contains this value, and
     * getMinPlaylistItem keeps only such items.
     */
    String eventType;

    public EventPlaylistIems(String eventType) {
        this.eventType = eventType;
        this.triggersToPlaylistItems = new TreeMap<>();
    }

    public EventPlaylistIems(String eventType, PlaylistItem<?> playlistItem, Long trigger) {
        this(eventType);
        addPlaylistItem(playlistItem, trigger);
    }

    public void addPlaylistItem(PlaylistItem<?> item) {
        addPlaylistItem(item, 0L);
    }

    /**
     * Items with a null event-type list, or one that lacks this type, are silently ignored.
     * Otherwise a weak reference is appended under the given count, and the bucket is created on
     * first use. Adding the same item twice stores two references to it.
     */
    public void addPlaylistItem(PlaylistItem<?> item, Long trigger) {
        List<String> eventTypes = item.getEventTypesList();
        if (eventTypes == null || !eventTypes.contains(eventType)) {
            return;
        }

        if (!triggersToPlaylistItems.containsKey(trigger)) {
            triggersToPlaylistItems.put(trigger, new ArrayList<>());
        }
        triggersToPlaylistItems.get(trigger).add(new WeakReference<>(item));
    }

    /// a non-null creativeKey restricts the result to the item with that creative or media key
    public Pair<Long, PlaylistItem<?>> getMinPlaylistItem(String creativeKey) {
        Pair<Long, PlaylistItem<?>> resultPlaylistItem = null;
        long nowElapsed = TimeProvider.elapsedRealtime();
        // Example: with lastEventTimeElapsed at 80,000,000 (day 0) and now at 100,000,000 (day 1),
        // the indexes differ, so all counts return to zero before the scan.
        if (lastEventTimeElapsed / DAY_MILLIS != nowElapsed / DAY_MILLIS) {
            lastEventTimeElapsed = nowElapsed;
            resetTriggers();
        }
        // TreeMap key order makes the scan run from the lowest trigger count upward. Within one
        // bucket, items are checked in the order they were added.
        for (Iterator<Long> triggerIter = triggersToPlaylistItems.keySet().iterator(); triggerIter.hasNext(); ) {
            Long trigger = triggerIter.next();
            ArrayList<WeakReference<PlaylistItem<?>>> resultList = triggersToPlaylistItems.get(trigger);
            for (Iterator<WeakReference<PlaylistItem<?>>> iter = resultList.iterator(); iter.hasNext(); ) {
                Reference<PlaylistItem<?>> wrItem = iter.next();
                PlaylistItem<?> playlistItem = wrItem.get();

                // Cleared references, and items that no longer list this event type, are pruned
                // from the bucket during the scan.
                if (playlistItem == null
                        || !playlistItem.getEventTypesList().contains(eventType)) {
                    iter.remove();
                    continue;
                }
                // An item whose creative and media keys both differ from a non-null creativeKey,
                // or that is not allowed to play, is skipped but kept in its bucket.
                if (!((creativeKey == null
                        || playlistItem.getCreativeKey().equals(creativeKey)
                        || playlistItem.getMediaKey().equals(creativeKey))
                        && playlistItem.isAllowedToPlay())) {
                    continue;
                }
                resultPlaylistItem = new Pair<>(trigger, playlistItem);
                break;
            }
            // Removing through the key-set iterator is allowed on a TreeMap. A bucket emptied by
            // pruning is dropped only when it did not yield a result.
            if (resultPlaylistItem == null && resultList.isEmpty()) {
                triggerIter.remove();
                continue;
            }
            if (resultPlaylistItem != null) {
                return resultPlaylistItem;
            }
        }
        // Reached only when no bucket produced a match, so the result is null.
        return resultPlaylistItem;
    }

    /**
     * Moves every reference into bucket 0 by repeatedly polling the highest entry and appending
     * its list. Example: {1:[a], 3:[b]} first gains 0:[], then 3 is polled, then 1, leaving {0:[b,
     * a]}. An empty map is left untouched.
     */
    public void resetTriggers() {
        if (triggersToPlaylistItems.size() < 1){
            return;
        }
        if (!triggersToPlaylistItems.containsKey(0L)){
            triggersToPlaylistItems.put(0L,new ArrayList<>());
        }
        // With non-negative counts, 0 is the lowest key, so pollLastEntry never removes it and the
        // loop ends when only bucket 0 remains.
        while (triggersToPlaylistItems.size() > 1){
            Map.Entry<Long,ArrayList<WeakReference<PlaylistItem<?>>>> cleaning = triggersToPlaylistItems.pollLastEntry();
            List<WeakReference<PlaylistItem<?>>> cleaningList = cleaning.getValue();
            triggersToPlaylistItems.get(0L).addAll(cleaningList);
        }
    }

    /**
     * Looks up the item in the bucket named by the trigger's recorded count and removes the first
     * reference equal to it. The bucket is dropped if that empties it, and the item is re-added at
     * count plus one. Example: an item at count 2 moves to 3. If that bucket is gone, for instance
     * after a reset, nothing changes.
     */
    public void incrementTriggerAmount(PlaylistItemTrigger trigger) {
        if (!triggersToPlaylistItems.containsKey(trigger.getTriggers())) {
            return;
        }
        ArrayList<WeakReference<PlaylistItem<?>>> resultList = triggersToPlaylistItems.get(trigger.getTriggers());
        for (Iterator<WeakReference<PlaylistItem<?>>> iter = resultList.iterator(); iter.hasNext(); ) {
            Reference<PlaylistItem<?>> ref = iter.next();
            PlaylistItem<?> playlistItem = ref.get();

            // Cleared references are skipped here and left for getMinPlaylistItem to prune.
            if (playlistItem == null) {
                continue;
            }
            if (playlistItem.equals(trigger.getPlaylistItem())) {
                iter.remove();
                break;
            }
        }
        if (resultList.isEmpty()) {
            triggersToPlaylistItems.remove(trigger.getTriggers());
        }
        // addPlaylistItem checks the event types again, so an item that no longer lists this type
        // is removed and not re-added.
        addPlaylistItem(trigger.getPlaylistItem(), trigger.getTriggers() + 1);
    }
}
