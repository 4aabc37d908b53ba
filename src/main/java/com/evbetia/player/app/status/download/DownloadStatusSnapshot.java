/*
 * Records the progress of one sync iteration: start, retry and end times, file counters, an
 * overall state and an ordered list of per-file entries. A snapshot is built either fresh from a
 * start time and state, or rebuilt from the map that getFields produced and DownloadStatus stored
 * as JSON. add grows the counters and the list, while update copies all of another snapshot's
 * values in. getFields exports only the times, counters and state, so the per-file list is not
 * persisted and a rebuilt snapshot starts with an empty list.
 */
package com.evbetia.player.app.status.download;

import com.evbetia.player.model.base.Loggable;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Snapshot downloadStatus class. One snapshot corresponds to one player synchronization iteration.
 *
 */
public class DownloadStatusSnapshot extends Loggable {
    private LinkedList<DownloadStatusEntry> downloadStatuses;
    private DownloadState downloadState;
    private long loadingStart;
    private long retryStart;
    private long loadingEnd;
    private long downloadedFiles;
    private long totalFiles;

    /**
     * Time fields use -1 to mean not yet set; both counters start at zero.
     */
    public DownloadStatusSnapshot(long currentTimestamp, DownloadState currentStatus){
        downloadStatuses = new LinkedList<>();
        retryStart = -1;
        loadingEnd = -1;
        downloadedFiles = 0;
        totalFiles = 0;
        downloadState = currentStatus;
        loadingStart = currentTimestamp;
    }

    /**
     * Instantiates {@code DownloadStatusSnapshot} object according to states defined in input map.
     *
     * @param lastState last stored map fields.
     */
    public DownloadStatusSnapshot(HashMap<String, Object> lastState) {
        downloadStatuses = new LinkedList<>();
        loadingStart = -1;
        retryStart = -1;
        loadingEnd = -1;
        downloadedFiles = 0;
        totalFiles = 0;
        // Stored values arrive as Number, so longValue drops any fractional part. A missing key
        // maps to -1, and this includes the two counters, whereas the other constructor starts
        // them at zero.
        loadingStart = lastState.containsKey("loadingStart") ? ((Number)lastState.get("loadingStart")).longValue() : -1;
        setRetryStart(lastState.containsKey("retryStart") ? ((Number)lastState.get("retryStart")).longValue() : -1);
        setLoadingEnd(lastState.containsKey("loadingEnd") ? ((Number)lastState.get("loadingEnd")).longValue() : -1);
        setDownloadedFiles(lastState.containsKey("downloadedFiles") ? ((Number)lastState.get("downloadedFiles")).longValue() : -1);
        setTotalFiles(lastState.containsKey("totalFiles") ? ((Number)lastState.get("totalFiles")).longValue() : -1);

        // A missing key leaves the state null, and getFields then omits it again on the next save.
        downloadState = lastState.containsKey("downloadState") ?
                DownloadState.getByName(lastState.get("downloadState").toString()) : null;
    }

    /**
     * The synchronized method keeps the counter increments and the list append together with
     * respect to add and update on other threads. Example: adding "a" as complete and then "b" as
     * incomplete gives totalFiles 2 and downloadedFiles 1.
     */
    public synchronized void add(String cacheName, boolean complete) {
        if (cacheName == null) {
            logWarning("Cannot update downloadStatus. cacheName=null");
            return;
        }

        DownloadStatusEntry newEntry = new DownloadStatusEntry(cacheName, complete);
        ++totalFiles;

        if (newEntry.isDownloadComplete()) {
            ++downloadedFiles;
        }

        downloadStatuses.add(newEntry);
    }

    public long getLoadingStart() {
        return loadingStart;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    /**
     * Longs are boxed as Long; the downloadState key is left out when the state is null.
     */
    public HashMap<String, Object> getFields() {
        HashMap<String, Object> downloadStatusMap = new HashMap<>();
        downloadStatusMap.put("loadingStart", loadingStart);
        downloadStatusMap.put("retryStart", retryStart);
        downloadStatusMap.put("loadingEnd", loadingEnd);
        if (downloadState != null) {
            downloadStatusMap.put("downloadState", downloadState.getName());
        }
        downloadStatusMap.put("downloadedFiles", downloadedFiles);
        downloadStatusMap.put("totalFiles", totalFiles);
        return downloadStatusMap;
    }

    /**
     * Updates current snapshot with data from other snapshot.
     *
     * @param anotherSnapshot snapshot to update properties from.
     */
    public synchronized void update(DownloadStatusSnapshot anotherSnapshot) {
        downloadStatuses.clear();
        // The entry objects are shared with the other snapshot rather than copied, so setters
        // called later on an entry affect both snapshots.
        downloadStatuses.addAll(anotherSnapshot.downloadStatuses);
        loadingStart = anotherSnapshot.loadingStart;
        retryStart = anotherSnapshot.retryStart;
        loadingEnd = anotherSnapshot.loadingEnd;
        downloadedFiles = anotherSnapshot.downloadedFiles;
        totalFiles = anotherSnapshot.totalFiles;
        downloadState = anotherSnapshot.downloadState;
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

    /**
     * The counter accessors use boxed Long, so passing null to a setter throws
     * NullPointerException on unboxing.
     */
    public Long getDownloadedFiles() {
        return downloadedFiles;
    }

    public void setDownloadedFiles(Long inValue) {
        downloadedFiles = inValue;
    }

    public Long getTotalFiles() {
        return totalFiles;
    }

    public void setTotalFiles(Long inValue) {
        totalFiles = inValue;
    }
}
