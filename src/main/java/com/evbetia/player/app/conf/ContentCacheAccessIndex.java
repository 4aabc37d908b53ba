package com.evbetia.player.app.conf;

import com.evbetia.player.util.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins the cached files with their ".accessed" companions and orders them by last access, oldest
 * first, so a cleanup removes the least recently used files first. Companions whose file is gone
 * are deleted.
 */
public class ContentCacheAccessIndex {
    final List<FileInfo> files;

    public ContentCacheAccessIndex(ContentCacheManager manager, List<FileInfo> allFiles, Map<String, File> accessedFiles, boolean acceptUserLimits) {
        Map<String, File> orphans = new HashMap<>(accessedFiles);
        files = new ArrayList<>(allFiles);
        for (FileInfo fileInfo : files) {
            File accessFile = orphans.remove(fileInfo.cachePath);
            fileInfo.setAccessFile(accessFile);
            fileInfo.setAccessedTimestamp(accessFile != null ? accessFile.lastModified() : fileInfo.getFile().lastModified());
        }
        for (File orphan : orphans.values()) {
            manager.logDebug("removing orphan access file " + orphan.getAbsolutePath());
            orphan.delete();
        }
        Collections.sort(files, Comparator.comparingLong(FileInfo::getAccessedTimestamp));
    }

    public List<FileInfo> getFiles() {
        return files;
    }
}
