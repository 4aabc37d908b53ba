/*
 * An FtpService variant whose getClient returns a new FTPSClient, so connections use FTP over
 * SSL/TLS.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.app.conf.IAppContext;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

public class FtpSService extends FtpService {
    public FtpSService(IAppContext appContext) {
        super(appContext);
    }

    @Override
    public FTPClient getClient() {
        return new FTPSClient();
    }
}
