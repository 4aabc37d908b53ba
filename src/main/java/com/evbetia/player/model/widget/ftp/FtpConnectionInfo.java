/*
 * Holds the settings for an FTP connection and builds an id string from them, which toString
 * returns and FtpEntry uses as the start of every file URL.
 */
package com.evbetia.player.model.widget.ftp;

import org.apache.commons.lang3.StringUtils;

public class FtpConnectionInfo {
    public final String dir, host, user, pswd;
    public final String id;

    public FtpConnectionInfo(String host, String user, String pswd, String dir, String protocolName) {
        this.host = host;
        this.user = user;
        this.pswd = pswd;
        this.dir = dir != null? dir : "";
        this.id = user + (StringUtils.isEmpty(pswd)? "(no password)" : "") +
                "@" + protocolName + "://" + host + '/' + this.dir;
    }

    @Override
    public String toString() {
        return id;
    }
}
