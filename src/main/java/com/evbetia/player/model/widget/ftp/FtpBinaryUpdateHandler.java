/*
 * Downloads one FTP entry into the content cache by calling the media's IFtpService.loadData with
 * its entry, connection info and cache name, and passing this handler in. The super constructor
 * gets the entry id as its identifier and null as its last argument.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.model.update.HttpBinaryUpdateHandler;

public class FtpBinaryUpdateHandler extends HttpBinaryUpdateHandler<FtpMedia> {

    public FtpBinaryUpdateHandler(FtpMedia model, String cacheName, boolean hasMultipleUrls) {
        super(model, model.ftpEntry.id, cacheName, hasMultipleUrls, null);
    }

    @Override
    public void loadData() throws Exception {
        try {
            FtpMedia model = getModel();
            model.ftpService.loadData(model.ftpEntry, model.ftpConnInfo, this, model.cacheName);
        } catch (Exception e) {
            // A load failure is rethrown only when onLoadError does not report it as handled.
            if (!onLoadError(e)) throw e;
        }
    }

    @Override
    public void setLoadProgress(long progress) {
        super.setLoadProgress(progress);
    }

    @Override
    public void setLoadSize(long size) {
        super.setLoadSize(size);
    }

    @Override
    public void dispatchProgress(long pos) {
        super.dispatchProgress(pos);
    }

    @Override
    public synchronized void setDownloadFailed(boolean downloadFailed) {
        super.setDownloadFailed(downloadFailed);
    }
}
