/*
 * Records one cache name and whether its update handler had finished loading when the entry was
 * built or last updated.
 */
package com.evbetia.player.app.status;

import com.evbetia.player.model.update.IUpdateHandler;

public class DownloadStatusEntry {
	private String cacheName = null;
	private boolean downloadComplete = false;
	
	public DownloadStatusEntry(String cacheName, IUpdateHandler<?> updateHandler) {
		update(cacheName, updateHandler);
	}
	
	public void update(String cacheName, IUpdateHandler<?> updateHandler){
		setCacheName(cacheName);
		// A missing handler counts as complete, so such an entry raises the snapshot's downloaded
		// count.
		setDownloadComplete(updateHandler==null?true:updateHandler.isLoadComplete());
	}
	
	public String getCacheName() {
		return cacheName;
	}
	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}
	
	public boolean isDownloadComplete() {
		return downloadComplete;
	}
	public void setDownloadComplete(boolean downloadComplete) {
		this.downloadComplete = downloadComplete;
	}
}
