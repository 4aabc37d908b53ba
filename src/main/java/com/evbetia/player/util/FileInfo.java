/*
 * Holds a cached file with its cache path, its lower-cased extension and the cache path without
 * that extension, plus settable access file, access timestamp and deleted flag.
 */
package com.evbetia.player.util;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class FileInfo {

    public final File file;

    public final String cachePath;

    public File accessFile;

    public long accessedTimestamp = 0;

    public boolean deleted = false;

    /**
     * cachePath without its extension; empty when there is no extension shorter than 10 characters
     */
    public final String noExtCachePath;

    public final String extension;

    public FileInfo(File file, String cachePath) {
        this.file = file;
        this.cachePath = cachePath;
        this.extension = FilenameUtils.getExtension(file.getName()).toLowerCase();
        //if there is any extension fixup cachePath
        if (!this.extension.isEmpty() && this.extension.length() < 10) {
            //strip the extension and its dot
            this.noExtCachePath = cachePath.substring(0, cachePath.length() - extension.length() - 1);
        } else {
            this.noExtCachePath = "";
        }
    }
    
    public File getFile() {
        return file;
    }

    public File getAccessFile() {
        return accessFile;
    }

    public void setAccessFile(File accessFile) {
        this.accessFile = accessFile;
    }

    public long getAccessedTimestamp() {
        return accessedTimestamp;
    }

    public void setAccessedTimestamp(long accessedTimestamp) {
        this.accessedTimestamp = accessedTimestamp;
    }
    
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
    
    @Override
    public String toString() {
        return cachePath;
    }
}
