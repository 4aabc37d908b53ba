/*
 * Describes one remote file by name, size and timestamp. It can be built from a JSON object, an
 * Apache Commons Net FTPFile or a JSch SFTP listing entry. From the connection info it derives a
 * URL, a cache file name and an id that encodes all three. toJson writes the same six keys that
 * the JSON constructor reads back. Equality and hashing use only the id.
 */
package com.evbetia.player.model.widget.ftp;

import com.google.gson.JsonObject;
import com.jcraft.jsch.ChannelSftp;
import com.evbetia.util.StringUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPFile;
import org.jetbrains.annotations.NotNull;

public class FtpEntry {
    public final long size, timestamp;
    public final String ftpUrl, id, cacheName, ext, name;

    /**
     * A missing key makes data.get return null, so the getAs call throws.
     */
    public FtpEntry(JsonObject data) {
        this(data.get("ftpUrl").getAsString(),
                data.get("id").getAsString(),
                data.get("cacheName").getAsString(),
                data.get("name").getAsString(),
                data.get("timestamp").getAsLong(),
                data.get("size").getAsLong()
        );
    }

    /**
     * Stores the values exactly as given, and only the extension is derived here.
     */
    public FtpEntry(String ftpUrl, String id, String cacheName, String name, long timestamp, long size) {
        this.name = name;
        ext = FilenameUtils.getExtension(name);
        this.timestamp = timestamp;
        this.size = size;
        this.ftpUrl = ftpUrl;
        this.id = id;
        this.cacheName = cacheName;
    }

    public FtpEntry(FtpConnectionInfo ftpConnInfo, FTPFile ftpFile) {
        // The timestamp is taken in epoch milliseconds from the FTP file's Calendar.
        this(ftpConnInfo, ftpFile.getName(), ftpFile.getTimestamp().getTimeInMillis(), ftpFile.getSize());
    }

    public FtpEntry(@NotNull FtpConnectionInfo ftpConnInfo, @NotNull ChannelSftp.LsEntry lsEntry) {
        // JSch reports the modification time in seconds, and that value is stored as is.
        this(ftpConnInfo, lsEntry.getFilename(), lsEntry.getAttrs().getMTime(), lsEntry.getAttrs().getSize());
    }

    /**
     * The order of steps matters: ext must be set before the cache name is built, and both ftpUrl
     * and cacheName must be set before getId reads them.
     */
    public FtpEntry(FtpConnectionInfo ftpConnInfo, String name, long timestamp, long size) {
        this.name = name;
        ext = FilenameUtils.getExtension(name);
        this.timestamp = timestamp;
        this.size = size;
        ftpUrl = getFtpUrl(ftpConnInfo);
        cacheName = getCacheName(getCacheFileName(), getCacheFileExt());
        id = getId();
    }

    private String getCacheName(String cacheFileName, String cacheExt) {
        // For example, "clip.mp4" with size 100 and timestamp 5 gives "clip_100_5.mp4". A file
        // whose size or time changes therefore gets a new cache name.
        return cacheFileName + "_" + size + "_" + timestamp + cacheExt;
    }

    private String getFtpUrl(FtpConnectionInfo ftpConnInfo) {
        return ftpConnInfo.toString() + "/" + name;
    }

    private String getId() {
        // The id carries size, timestamp and cache name as query parameters, so an entry that
        // changes on the server compares unequal to the old one.
        return ftpUrl + "?s=" + size + "&t=" + timestamp + "&fname=" + cacheName;
    }

    private String getCacheFileName() {
        // Only the last extension is removed: "a.tar.gz" becomes "a.tar", and "readme", which has
        // no extension, stays unchanged.
        return !ext.isEmpty()? name.substring(0, name.length() - ext.length() - 1) : name;
    }

    private String getCacheFileExt() {
        return (!ext.isEmpty()? "." + ext : "");
    }

    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("timestamp", timestamp);
        json.addProperty("size", size);
        json.addProperty("cacheName", cacheName);
        json.addProperty("id", id);
        json.addProperty("ftpUrl", ftpUrl);
        return json.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null || !getClass().equals(o.getClass())) return false;
        else return StringUtil.equal(id, ((FtpEntry)o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
