/*
 * Holds the cache name of one downloaded item and whether its download finished;
 * DownloadStatusSnapshot creates one per add call and keeps them in insertion order.
 */
package com.evbetia.player.app.status.download;

public class DownloadStatusEntry {
    private String cacheName = null;
    private boolean downloadComplete = false;

    /**
     * Delegates to update so that construction and later updates set both fields the same way; a
     * null cacheName is not checked here.
     */
    public DownloadStatusEntry(String cacheName, boolean complete){
        update(cacheName, complete);
    }
    public void update(String cacheName, boolean complete){
        setCacheName(cacheName);
        setDownloadComplete(complete);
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
