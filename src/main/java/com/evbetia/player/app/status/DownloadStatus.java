/*
 * Keeps the latest download-progress snapshot and persists it as JSON in the application's content
 * cache under the key from getStatusName. init must run first to obtain the cache manager, and it
 * then restores any stored snapshot. saveDownloadStatus(snapshot) either replaces or overwrites
 * the held snapshot and writes it back. getStatusMap reads the snapshot, reloading it from the
 * cache when none is held. Every access to the snapshot and the cache entry happens inside
 * statusSync.
 */
package com.evbetia.player.app.status;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.base.Loggable;

import java.util.HashMap;
import java.util.Map;

public class DownloadStatus extends Loggable implements IStatus {
	/**
	 * Null until a snapshot is loaded or saved; setLastSnapshot can refuse a value and leave this
	 * unchanged.
	 */
	private DownloadStatusSnapshot lastSnapshot = null;
	IContentCacheManager cacheManager = null;

	/**
	 * Guards lastSnapshot and the cached entry; being public, outside code can hold the same lock.
	 */
	public final Object statusSync = new Object();

	public void init(IAppContext appContext){
		try {
			cacheManager = appContext.getCacheManager();
			loadLastDownloadStatus();

		} catch (Exception e) {
			logError("Error while loading download status from cache", e);
		}
	}

	@SuppressWarnings("unchecked")
	protected void loadLastDownloadStatus(){
		Gson gson = new Gson();

		synchronized(statusSync) {
			if (cacheManager.isCached(getStatusName())) {
				HashMap<String, Object> typeToken = new HashMap<>();
				String statusStr = cacheManager.getCachedString(getStatusName());

				// Gson maps the JSON object into a raw HashMap whose numbers come back as Double,
				// which the snapshot constructor reads through Number.
				HashMap<String, Object> loadedMap =
						gson.fromJson(statusStr, typeToken.getClass());

				if (loadedMap != null)
					setLastSnapshot(new DownloadStatusSnapshot(loadedMap));
			}
		}
	}

	protected void saveDownloadStatus() {
		Gson gson = new Gson();

		synchronized (statusSync) {
			if(getLastSnapshot()!=null) {
				HashMap<String,Object> statusMap = getLastSnapshot().getFields();

				if (statusMap != null && !statusMap.isEmpty()) {
					cacheManager.store(getStatusName(), gson.toJson(statusMap));
				}
			}
		}
	}

	@Override
	public Map<String, Object> getStatusMap() {
		// Returned empty when no snapshot exists even after a reload from the cache.
		HashMap<String,Object> statuses = new HashMap<>(3);

		synchronized (statusSync) {
			if(getLastSnapshot()==null)
				loadLastDownloadStatus();

			if(getLastSnapshot()!=null)
				statuses = getLastSnapshot().getFields();
			else
				logWarning("no last download status and also not loaded from cache");

		}

		return statuses;
	}

	public void saveDownloadStatus(DownloadStatusSnapshot newSnapshot) {
		if(newSnapshot==null)
			return;

		synchronized (statusSync) {
			// A later loadingStart starts a new snapshot; an equal or earlier one overwrites the
			// held snapshot's fields in place. For a held start T, a new start T+1 replaces it,
			// while a new start T copies the new values into the held object.
			if(getLastSnapshot()==null ||
					newSnapshot.getLoadingStart()>getLastSnapshot().getLoadingStart()) {
				setLastSnapshot(newSnapshot);
			} else {
				getLastSnapshot().update(newSnapshot);
			}
			// Runs even if setLastSnapshot refused the new snapshot, in which case the previously
			// held one is stored again.
			saveDownloadStatus();
		}
	}

	@Override
	public String getStatusName() {
		return "downloadStatus";
	}

	public void markAccessed(){
		synchronized (statusSync) {
			cacheManager.isCached(getStatusName());
		}
	}

	public DownloadStatusSnapshot getLastSnapshot() {
		return lastSnapshot;
	}

	public void setLastSnapshot(DownloadStatusSnapshot lastSnapshot) {
		if(validateDownloadStatusSnapshot(lastSnapshot))
			this.lastSnapshot = lastSnapshot;
	}

	private boolean validateDownloadStatusSnapshot(DownloadStatusSnapshot snapshot){
		// Null passes and clears the snapshot; otherwise loadingStart must reach the fixed
		// threshold, so a snapshot still at -1 is refused.
		return snapshot==null||snapshot.getLoadingStart()>=1409702400000L;
	}
}
