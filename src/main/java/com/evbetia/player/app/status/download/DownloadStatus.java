/*
 * Keeps the latest download snapshot of a player sync in memory and mirrors it as JSON in the
 * content cache, under the key returned by getStatusName. init must run first, because it sets the
 * context and cache manager that every other method dereferences, and it then loads any cached
 * snapshot. saveDownloadStatus(snapshot) merges or replaces the held snapshot and writes it back.
 * getStatusMap reports the snapshot's fields, reloading from the cache when nothing is held, and
 * returns an empty map while offline. Reads and writes of the snapshot go through the statusSync
 * lock.
 */
package com.evbetia.player.app.status.download;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.status.IStatus;
import com.evbetia.player.model.base.Loggable;

import java.util.HashMap;
import java.util.Map;

/**
 * Download status handler. Stores and retrieves the last download status snapshot.
 *
 */
public class DownloadStatus extends Loggable implements IStatus {

    /**
     * Last status.
     */
    private DownloadStatusSnapshot lastSnapshot;

    /**
     * Cache manager to save DownloadStatus to.
     */
    IContentCacheManager cacheManager;

    /**
     * Application context.
     */
    IAppContext appContext;

    /**
     * Synchronization helper for threads.
     */
    public final Object statusSync = new Object();

    /**
     * The context and cache manager stay null until init, so calling the other methods before init
     * fails on a null reference.
     */
    public DownloadStatus(){
        lastSnapshot = null;
        cacheManager = null;
    }

    /**
     * Any exception during setup, such as bad cached JSON, is logged and leaves the object without
     * a snapshot.
     */
    public void init(IAppContext appContext) {
        try {
            this.appContext = appContext;
            cacheManager = appContext.getCacheManager();
            loadLastDownloadStatus();
        } catch (Exception ex) {
            logError("Error while loading download status from cache", ex);
        }
    }

    /**
     * loads saved status from local cache {@link com.evbetia.player.app.conf.IContentCacheManager}
     */
    public void loadLastDownloadStatus() {
        Gson gson = new Gson();
        synchronized (statusSync) {
            if (cacheManager.isCached(getStatusName())) {
                HashMap<String, Object> lastState = new HashMap<>();
                // Gson parses the cached JSON into a plain HashMap, so numbers come back as
                // Double; the snapshot's map constructor reads them through Number. A null result
                // leaves the held snapshot unchanged.
                lastState = gson.fromJson(cacheManager.getCachedString(getStatusName()), lastState.getClass());
                if (lastState != null) {
                    // setLastSnapshot rejects snapshots whose loadingStart is before the
                    // validation cutoff. A cached map without a loadingStart key becomes -1 and is
                    // therefore dropped.
                    setLastSnapshot(new DownloadStatusSnapshot(lastState));
                }
            }
        }
    }

    /**
     * Saves download status to the local cache {@link com.evbetia.player.app.conf.IContentCacheManager}.
     */
    public void saveDownloadStatus() {
        Gson gson = new Gson();
        synchronized (statusSync) {
            if (getLastSnapshot() != null) {
                Map<String, Object> thisStatus = getLastSnapshot().getFields();
                if (thisStatus != null && !thisStatus.isEmpty()) {
                    cacheManager.store(getStatusName(), gson.toJson(thisStatus));
                }
            }
        }
    }

    /**
     * Returns actual download status.
     */
    @Override
    public Map<String, Object> getStatusMap() {
        Map<String, Object> status = new HashMap<>(3);
        // While offline this returns the empty map without consulting either the snapshot or the
        // cache.
        if (!appContext.getSharedStore().isWorkingOffline()) {
            synchronized (statusSync) {
                if (getLastSnapshot() == null) {
                    loadLastDownloadStatus();
                }
                if (getLastSnapshot() != null) {
                    // getFields builds a new map on each call, so callers may change the result
                    // without touching the snapshot.
                    status = getLastSnapshot().getFields();
                } else {
                    logWarning("no last download status and also not loaded from cache");
                }
            }
        }
        return status;
    }

    /**
     * @param newSnapshot New download status.
     */
    public void saveDownloadStatus(DownloadStatusSnapshot newSnapshot) {
        if (newSnapshot != null) {
            synchronized (statusSync) {
                // If the new snapshot started at or before the held one, its values are copied
                // into the held object. A later start replaces the held object, subject to
                // validation. Either way the result is written to the cache.
                if (getLastSnapshot() != null && newSnapshot.getLoadingStart() <= getLastSnapshot().getLoadingStart()) {
                    getLastSnapshot().update(newSnapshot);
                } else {
                    setLastSnapshot(newSnapshot);
                }
                saveDownloadStatus();
            }
        }
    }

    /**
     * @return Status cache name.
     */
    @Override
    public String getStatusName() {
        return "downloadStatus";
    }

    /**
     * Only asks the cache manager whether the status is cached and discards the answer; any effect
     * comes from that call.
     */
    public void markAccessed() {
        synchronized (statusSync) {
            cacheManager.isCached(getStatusName());
        }
    }

    public DownloadStatusSnapshot getLastSnapshot()
    {
        return lastSnapshot;
    }
    public void setLastSnapshot(DownloadStatusSnapshot value){
        // A snapshot that fails validation is ignored without notice and the previous one is kept.
        // Null passes validation and clears the snapshot.
        if(validateDownloadStatusSnapshot(value)){
            lastSnapshot = value;
        }

    }

    /**
     * Performs basic download status snapshot validation.
     *
     * @param snapshotToValidate download snapshot to validate.
     * @return {@code true} when input snapshot is valid or {@code false} otherwise.
     */
    private boolean validateDownloadStatusSnapshot(DownloadStatusSnapshot snapshotToValidate){
        // 2014-09-03 00:00 UTC
        long firstValidDate = 1409702400000L;
        return snapshotToValidate == null || snapshotToValidate.getLoadingStart() >= firstValidDate;
    }
}
