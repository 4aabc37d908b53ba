/*
 * Keeps a two-way index between change listeners and the creative keys they watch, and fans
 * timestamp changes out to them. Each listener maps to one CreativeEntry and each key maps to that
 * same entry. The entry holds a ListenerEntry timestamp for each listener and the last timestamp
 * dispatched for the creative. addListener and removeListener update both indexes together.
 * dispatchOnChange asks a caller-supplied resolver for each creative's current timestamp and calls
 * onChange on listeners that are behind it. Listeners can be moved to another map by key filter,
 * and clearAndDispatchReset empties the map while calling onReset on every listener it held.
 */
package com.evbetia.player.model.item.change.impl;

import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.item.change.ContentChangeDispatcher;
import com.evbetia.player.util.function.Consumer;
import com.evbetia.player.util.function.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ContentChangeListenerMap {

    /**
     * Tells the caller which creative a removed listener belonged to and whether that creative
     * lost its last listener and was dropped; creativeKey is null when the listener was not
     * registered.
     */
    public static class RemovalResult {
        final String creativeKey;
        final boolean isCreativeRemoved;

        public RemovalResult(String creativeKey, boolean isCreativeRemoved) {
            this.creativeKey = creativeKey;
            this.isCreativeRemoved = isCreativeRemoved;
        }
    }

    /**
     * Registration of one listener; lastModified is the newest timestamp this listener has been
     * given, either at registration or by a later onChange, and it decides whether the listener is
     * notified again.
     */
    public static class ListenerEntry {
        final ContentChangeDispatcher.ContentChangeListener listener;
        final String creativeKey;
        private long lastModified;
        final String label;

        public ListenerEntry(String creativeKey, ContentChangeDispatcher.ContentChangeListener listener, long lastModified, String label) {
            this.listener = listener;
            this.creativeKey = creativeKey;
            this.lastModified = lastModified;
            this.label = label;
        }

        public long getLastModified() {
            return lastModified;
        }

        public void setLastModified(long ts) {
            this.lastModified = ts;
        }
    }

    /**
     * All listeners of one creative key; dispatchedLastModified is the creative-level timestamp,
     * and dispatchOnChange skips the creative unless the resolved value is newer than it.
     */
    public static class CreativeEntry {
        private long dispatchedLastModified;
        public final String creativeKey;
        public final Map<ContentChangeDispatcher.ContentChangeListener, ListenerEntry> listeners = new HashMap<>();

        public CreativeEntry(String creativeKey) {
            this.creativeKey = creativeKey;
        }

        public long getDispatchedLastModified() {
            return dispatchedLastModified;
        }

        public void setDispatchedLastModified(long ts) {
            this.dispatchedLastModified = ts;
        }

        /**
         * The first listener sets the dispatched timestamp and later ones can only lower it, so it
         * stays at the oldest registered timestamp and older listeners still get dispatched.
         * Example: a first listener at 100 gives 100, a second at 80 lowers it to 80, and a third
         * at 120 leaves 80.
         */
        public ListenerEntry addListener(ContentChangeDispatcher.ContentChangeListener listener, long lastModified, String label) {
            if(listeners.isEmpty()) this.dispatchedLastModified = lastModified;
            ListenerEntry entry = new ListenerEntry(creativeKey, listener, lastModified, label);
            listeners.put(listener, entry);
            if(dispatchedLastModified > lastModified) dispatchedLastModified = lastModified;
            return entry;
        }

        public ListenerEntry removeListener(ContentChangeDispatcher.ContentChangeListener listener) {
            return listeners.remove(listener);
        }

        public boolean hasListeners() {
            return !listeners.isEmpty();
        }
    }

    final ObjectLogger logger;
    /**
     * Both indexes share the same CreativeEntry instances; entriesByCreative can hold an empty
     * entry only for the moment inside addListener between the removal and the re-add.
     */
    final Map<ContentChangeDispatcher.ContentChangeListener, CreativeEntry> entriesByListener = new HashMap<>();
    final Map<String, CreativeEntry> entriesByCreative = new HashMap<>();

    public ContentChangeListenerMap(String id, ILogger parentLogger, boolean trace) {
        this.logger = ObjectLogger.create(parentLogger, this, id, trace);
    }

    public RemovalResult addListener(ContentChangeDispatcher.ContentChangeListener listener,
                            String creativeKey,
                            long lastModified,
                            String label) {
        // A listener belongs to one creative at a time. Removing it first keeps both indexes
        // consistent. The emptied creative entry is kept only for a re-add under the same key,
        // which reuses it.
        RemovalResult removed = removeListener(listener, entriesByListener.get(listener) == entriesByCreative.get(creativeKey));
        CreativeEntry entry = entriesByCreative.get(creativeKey);

        if (entry == null) {
            entry = new CreativeEntry(creativeKey);
            entriesByCreative.put(creativeKey, entry);
        }
        entriesByListener.put(listener, entry);
        traceEntry("addListener", entry, entry.addListener(listener, lastModified, label), logger);
        // The result describes the listener's previous creative, not the new one, so the caller
        // can drop timestamps for a creative that emptied out.
        return removed;
    }

    public RemovalResult removeListener(ContentChangeDispatcher.ContentChangeListener listener) {
        return removeListener(listener, false);
    }

    /**
     * Unregisters the listener from both indexes; the creative entry is dropped only when it has
     * no listeners left and keepEmptyEntry is false.
     */
    private RemovalResult removeListener(ContentChangeDispatcher.ContentChangeListener listener, boolean keepEmptyEntry) {
        CreativeEntry entry = entriesByListener.remove(listener);
        boolean removeEmptyCreativeEntry = false;
        if (entry != null) {
            ListenerEntry listenerEntry = entry.removeListener(listener);
            traceRemove("removeListener", entry, listenerEntry, logger);
            removeEmptyCreativeEntry = !entry.hasListeners() && !keepEmptyEntry;
            if (removeEmptyCreativeEntry) {
                entriesByCreative.remove(entry.creativeKey);
                logger.trace("creativeRemoved " + entry.creativeKey);
            }
            return new RemovalResult(entry.creativeKey, removeEmptyCreativeEntry);
        } else {
            return new RemovalResult(null, false);
        }
    }

    /**
     * Counts distinct creative keys; since empty entries are refilled before addListener returns,
     * this equals the creatives that still have listeners.
     */
    public int getCreativeCount() {
        return entriesByCreative.size();
    }


    public boolean isNotEmpty() {
        return !entriesByListener.isEmpty();
    }


    /**
     * Stops at the first key the matcher accepts; an empty map gives false.
     */
    public boolean matchesCreative(Function<String, Boolean> creativeKeyMatcher) {
        for (String creativeKey : entriesByCreative.keySet()) {
            if (creativeKeyMatcher.apply(creativeKey)) return true;
        }
        return false;
    }

    /**
     * A creative is considered only when the resolved timestamp is newer than its dispatched
     * timestamp; each listener behind that value then gets onChange and is advanced to it.
     * Example: with dispatched 80, listeners at 80 and 100, and a resolver returning 100, only the
     * first listener is notified and the creative's dispatched value becomes 100. The resolver
     * must not return null, because the result is unboxed for the comparison.
     */
    public void dispatchOnChange(Function<CreativeEntry, Long> modifiedResolver) {
        for (CreativeEntry entry : entriesByCreative.values()) {
            Long resolvedLastModified = modifiedResolver.apply(entry);
            if (resolvedLastModified > entry.getDispatchedLastModified()) {
                if (logger.isLogTrace()) {
                    logger.trace("dispatchOnChange creative " + entry.creativeKey + " " + resolvedLastModified + " -> " + entry.getDispatchedLastModified());
                }
                for (ListenerEntry listenerEntry : entry.listeners.values()) {
                    if (listenerEntry.getLastModified() < resolvedLastModified) {
                        traceEntry("dispatchOnChange " + resolvedLastModified +" -> ", entry, listenerEntry, logger);
                        listenerEntry.listener.onChange(entry.creativeKey, resolvedLastModified);
                        // Advancing the listener's timestamp after the call keeps it from being
                        // notified again for the same value.
                        listenerEntry.setLastModified(resolvedLastModified);
                    }
                }
                entry.setDispatchedLastModified(resolvedLastModified);
            }
        }
    }

    /**
     * Copies the matching listener entries into a list, so callers can remove them without
     * changing the maps being iterated, which would otherwise throw
     * ConcurrentModificationException.
     */
    private List<ListenerEntry> filterByCreative(Function<String, Boolean> creativeKeyFilter) {
        List<ListenerEntry> listenerEntries = new ArrayList<>();
        for (CreativeEntry entry : entriesByCreative.values()) {
            if (creativeKeyFilter.apply(entry.creativeKey)) {
                for (ListenerEntry listenerEntry : entry.listeners.values()) {
                    listenerEntries.add(listenerEntry);
                }
            }
        }
        return listenerEntries;
    }

    /**
     * Each listener of a creative accepted by the filter is re-registered in the other map with
     * its own timestamp and label, and the entry is then handed to the updater.
     */
    public void moveByCreativeToAnotherMapIf(ContentChangeListenerMap map,
                                             Function<String, Boolean> creativeKeyFilter,
                                             Consumer<ListenerEntry> listenerEntryModifiedUpdater) {
        List<ListenerEntry> listenerEntries = filterByCreative(creativeKeyFilter);
        for (ListenerEntry entry : listenerEntries) {
            // The public removeListener drops creatives that become empty, unlike the removal
            // inside addListener for a re-add under the same key.
            removeListener(entry.listener);
            map.addListener(entry.listener, entry.creativeKey, entry.getLastModified(), entry.label);
            // The updater receives the old ListenerEntry, whose key and timestamp are the ones
            // just registered in the other map.
            listenerEntryModifiedUpdater.accept(entry);
        }
    }


    /**
     * Takes a snapshot of the entries and clears both indexes before any onReset call. A listener
     * that registers again from onReset therefore gets a fresh entry instead of changing the maps
     * being iterated. Each listener is told the creative's dispatched timestamp, not its own.
     */
    public void clearAndDispatchReset() {
        List<CreativeEntry> creativeEntries = new ArrayList<>(entriesByCreative.values());
        entriesByListener.clear();
        entriesByCreative.clear();
        for (CreativeEntry entry : creativeEntries) {
            for (ListenerEntry listenerEntry : entry.listeners.values()) {
                traceRemove("removed, dispatchReset", entry, listenerEntry, logger);
                listenerEntry.listener.onReset(entry.creativeKey, entry.getDispatchedLastModified());
            }
        }
    }

    private static void traceRemove(String method, CreativeEntry creativeEntry, ListenerEntry listenerEntry, ObjectLogger logger) {
        // identityHashCode tells listener instances apart in the log without depending on their
        // toString.
        if (logger.isLogTrace()) logger.trace(String.format(Locale.getDefault(), "%s (@%s, %s, '%s')", method, System.identityHashCode(listenerEntry.listener), creativeEntry.creativeKey, listenerEntry.label + ""));
    }
    private static void traceEntry(String method, CreativeEntry creativeEntry, ListenerEntry listenerEntry, ObjectLogger logger) {
        if (logger.isLogTrace())
            logger.trace(String.format(Locale.getDefault(), "%s (@%s, %s, listenerTs: %d, dispatchedTs: %d, '%s')", method, System.identityHashCode(listenerEntry.listener), creativeEntry.creativeKey, listenerEntry.getLastModified(), creativeEntry.getDispatchedLastModified(), listenerEntry.label + ""));
    }
}
