/*
 * Contract for a local file cache keyed by URL or file name. It pairs each cached file with
 * signature checks, modification and access timestamps, and per-file read and write locks. Cleanup
 * can be time-based, and the whole cache directory can be relocated or cleared.
 */
package com.evbetia.player.app.conf;

import java.io.File;
import java.io.IOException;

public interface IContentCacheManager {
    void init(IAppContext appContext);

    boolean isCached(String url);

    File getCachedFile(String file);

    File getCachedFileIfExists(String file);

    void moveCacheDir(File newCacheDir) throws IOException;

    /**
     * The time passed here is compared against the stored file timestamps.
     */
    void cleanCacheDir(long cleaningCycleStarted);

    boolean clearCacheDir();

    boolean checkFileSignature(String fileName);

    void createSignatureFile(String fileName, File file) throws IOException;

    boolean isMetaFile(String fileName);

    String getCachedString(String cacheName, boolean checkSignature);

    long getModifiedContentTimestamp(String fileName);

    void setModifiedContentTimestamp(String fileName, long when);

    void setModifiedTimestamp(String fileName, long modified);

    long getModifiedTimestamp(String localUrl);

    long getAccessTimestamp(String localUrl);

    void setAccessTimestamp(String fileName);

    void setAccessTimestamp(File file);

    boolean store(String localUrl, String json);
    /**
     * The two-argument store delegates nothing itself; the extra flag controls whether metadata is
     * updated alongside the JSON.
     */
    boolean store(String localUrl, String json, boolean updateMeta);

    String getCachedString(String url);

    File getLocalFont(String fontName);

    /**
     * Locks are taken and released by separate calls keyed on the file name, so each lock call
     * needs a matching unlock with the same name.
     */
    void lockWrite(String fileName);

    void lockRead(String fileName);

    void unlockRead(String fileName);

    void unlockWrite(String fileName);

    boolean remove(String localUrl);

    void cleanCacheDir(File directory, long cleaningCycleStarted, boolean acceptUserLimits);

    File getContentCacheDir();

    long getAvailableMB();

    boolean shouldCleanupCache();

    void shutdown(IAppContext appContext);

    boolean isAborted();
}
