/*
 * Accumulates progress for one download run and converts it to and from the flat map that
 * DownloadStatus stores as JSON. add records each cache entry and raises totalFiles, and
 * downloadedFiles as well when that entry is complete. getFields and the map constructor are the
 * two halves of the persisted form and must use the same key names. update copies another snapshot
 * wholesale into this one.
 */
package com.evbetia.player.app.status;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.update.IUpdateHandler;

import java.util.HashMap;
import java.util.LinkedList;

public class DownloadStatusSnapshot extends Loggable {
	private LinkedList<DownloadStatusEntry> downloadStatuses = new LinkedList<>();

	/**
	 * -1 marks a time not yet set; DownloadStatus refuses to hold a snapshot whose loadingStart is
	 * still -1.
	 */
	private long loadingStart = -1;
	private long retryStart = -1;
	private long loadingEnd = -1;
	private long downloadedFiles = 0L;
	private long totalFiles = 0L;

	private DownloadState downloadState;

	public DownloadStatusSnapshot(long loadingStart, DownloadState downloadState) {
		this.downloadState = downloadState;
		this.loadingStart = loadingStart;
	}

	/**
	 * Absent keys give -1, including for both file counts, unlike the 0 of a newly built snapshot;
	 * a missing or unknown state name gives a null state.
	 */
	public DownloadStatusSnapshot(HashMap<String, Object> statusMap) {
		loadingStart = statusMap.containsKey("loadingStart") ?
					((Number) statusMap.get("loadingStart")).longValue() : -1;
		retryStart = statusMap.containsKey("retryStart") ?
				((Number) statusMap.get("retryStart")).longValue() : -1;
		loadingEnd = statusMap.containsKey("loadingEnd") ?
				((Number) statusMap.get("loadingEnd")).longValue() : -1;
		downloadedFiles = statusMap.containsKey("downloadedFiles") ?
				((Number) statusMap.get("downloadedFiles")).longValue() : -1;
		totalFiles = statusMap.containsKey("totalFiles") ?
				((Number) statusMap.get("totalFiles")).longValue() : -1;
		downloadState =  (statusMap.containsKey("downloadState")?
							DownloadState.getByName(statusMap.get("downloadState").toString()) :
							null);
	}

	public synchronized void add(String cacheName, IUpdateHandler<?> updateHandler){
		if(cacheName==null){
			logWarning("Cannot update downloadStatus. cacheName=null");
			return;
		}
		
		DownloadStatusEntry entry = 
			new DownloadStatusEntry(cacheName, updateHandler);
		
		// Three adds with two complete entries move the counts from 0 to totalFiles 3 and
		// downloadedFiles 2.
		totalFiles++;
		if(entry.isDownloadComplete())
			downloadedFiles++;

		downloadStatuses.add(entry);
	}

	public long getLoadingStart() {
		return loadingStart;
	}

	public DownloadState getDownloadState(){
		return downloadState;
	}

	/**
	 * downloadState is left out when null, so a reload gives null again; the entry list is not
	 * part of the persisted form.
	 */
	public HashMap<String, Object> getFields() {
		HashMap<String, Object> statusMap = new HashMap<>();

		statusMap.put("loadingStart", loadingStart);
		statusMap.put("retryStart", retryStart);
		statusMap.put("loadingEnd", loadingEnd);
		if (downloadState != null)
			statusMap.put("downloadState", downloadState.getName());
		statusMap.put("downloadedFiles", downloadedFiles);
		statusMap.put("totalFiles", totalFiles);

		return statusMap;
	}

	public synchronized void update(DownloadStatusSnapshot newSnapshot) {
		// Afterwards both snapshots reference the same entry objects.
		this.downloadStatuses.clear();
		this.downloadStatuses.addAll(newSnapshot.downloadStatuses);
		this.loadingStart = newSnapshot.loadingStart;
		this.retryStart = newSnapshot.retryStart;
		this.loadingEnd = newSnapshot.loadingEnd;
		this.downloadedFiles = newSnapshot.downloadedFiles;
		this.totalFiles = newSnapshot.totalFiles;
		this.downloadState = newSnapshot.downloadState;
	}

	public long getRetryStart() {
		return retryStart;
	}

	public void setRetryStart(long retryStart) {
		this.retryStart = retryStart;
	}

	public long getLoadingEnd() {
		return loadingEnd;
	}

	public void setLoadingEnd(long loadingEnd) {
		this.loadingEnd = loadingEnd;
	}
	
	public Long getDownloadedFiles() {
		return downloadedFiles;
	}

	public void setDownloadedFiles(Long downloadedFiles) {
		this.downloadedFiles = downloadedFiles;
	}

	public Long getTotalFiles() {
		return totalFiles;
	}

	public void setTotalFiles(Long totalFiles) {
		this.totalFiles = totalFiles;
	}
}
