/*
 * Lists and downloads files from an FTP server into the local content cache. list connects, logs
 * in, switches to passive mode and tries an MLSD listing, falling back to LIST, then returns only
 * the non-directory entries. loadData first checks whether the cached copy is current by comparing
 * the stored modification timestamp and file size. Otherwise it downloads into a ".part" cache
 * entry under a write lock, reconnecting and resuming after read timeouts. It then moves the
 * result into place and records the remote timestamp. Both methods get their client from
 * getClient, so with the client returned here no connection is shared between calls.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.conf.IDependenciesProvider;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.util.time.TimeProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.jetbrains.annotations.NotNull;

public class FtpService extends FtpServiceBase {

    /**
     * Orders entries by name with String.compareTo, which is case-sensitive and lexicographic.
     */
    public static final Comparator<FtpEntry> byNameComparator = new Comparator<FtpEntry>() {
        @Override
        public int compare(final FtpEntry lhs, final FtpEntry rhs) {
            return lhs.name.compareTo(rhs.name);
        }
    };
    /**
     * Orders entries newest first: an entry with timestamp 2000 sorts before one with 1000. The
     * explicit comparisons avoid the overflow that subtracting two longs and casting to int could
     * give.
     */
    public static final Comparator<FtpEntry> byDateComparator = new Comparator<FtpEntry>() {
        @Override
        public int compare(final FtpEntry lhs, final FtpEntry rhs) {
            if (lhs.timestamp > rhs.timestamp) {
                return -1;
            } else if (lhs.timestamp < rhs.timestamp) {
                return 1;
            } else {
                return 0;
            }
        }
    };
    /**
     * Used by list for debug output of the request and the connect reply.
     */
    private ILogger logger;

    public FtpService(@NotNull IAppContext appContext) {
        super(appContext);
        logger = appContext.getLogger();
    }

    /**
     * Checks whether server response indicate successful operation
     *
     * @param ftpClient ftpClient to validate
     * @param ftpOperation Operation name (used for error message)
     *
     * @throws IOException in case if reply code is no positive completion
     */
    private static void validateReply(final FTPClient ftpClient, final String ftpOperation) throws IOException {
        // Only 2xx reply codes pass: 230 after login passes, while 530 throws. Line breaks are
        // replaced so a multi-line reply fits in one exception message.
        if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
            final String message = ftpClient.getReplyString().replace('\n', ' ').replace('\r', ' ').trim();
            throw new IOException("FTP " + ftpOperation + " error: " + message);
        }
    }

    /**
     * Runs before connect so that the connect timeout applies. The data timeout bounds reads on
     * the data connection, and hitting it raises the SocketTimeoutException that loadData resumes
     * from.
     */
    private void setupFtpClient(final FTPClient ftp) {
        ftp.setDataTimeout(DATA_TIMEOUT);
        ftp.setConnectTimeout(CONNECT_TIMEOUT);
        ftp.setBufferSize(BUFFER_SIZE);
    }

    /**
     * Each call returns a new, unconnected client.
     */
    public FTPClient getClient() {
        return new FTPClient();
    }

    @Override
    @NotNull
    public List<FtpEntry> list(@NotNull final FtpConnectionInfo ftpInfo) throws SocketException, IOException {
        final FTPClient ftp = getClient();
        setupFtpClient(ftp);
        if (logger.isDebug(this)) {
            logger.debug(this, "ftp list request " + ftpInfo);
        }
        final String host = ftpInfo.host;
        final String user = ftpInfo.user;
        final String path = ftpInfo.dir;
        // connect does not throw on a negative greeting, so the reply code is checked by hand. The
        // client is disconnected before throwing because the try/finally below has not been
        // entered yet.
        ftp.connect(host);
        if (logger.isDebug(this)) {
            logger.debug(this, ftp.getReplyString());
        }
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            final String message = ftp.getReplyString().replace('\n', ' ').replace('\r', ' ').trim();
            ftp.disconnect();
            throw new IOException("FTP connect error: " + message);
        }
        logTrace("connected to " + host);
        try {
            // The boolean result of login is ignored; validateReply checks the reply code instead.
            ftp.login(user, ftpInfo.pswd);
            logTraceReply(ftp);
            validateReply(ftp, "login");
            if (isLogTrace()) {
                logTrace("logged in to " + host + " as " + user);
            }

            if (isLogTrace()) {
                logTrace("entering passive mode");
            }
            // In passive mode the client opens the data connection itself.
            ftp.enterLocalPassiveMode(); // never try active

            if (isLogTrace()) {
                logTrace("listing files in '" + path + "'");
            }
            FTPFile[] files;
            try {
                // Servers without MLSD either throw or send a negative reply, and validateReply
                // turns the negative reply into an exception. Both cases therefore fall back to
                // LIST. Errors from the fallback propagate to the caller.
                files = ftp.mlistDir(path);
                validateReply(ftp, "mlist");
                logTraceReply(ftp);
            } catch (final Exception e) {
                logTraceReply(ftp);
                if (isLogTrace()) {
                    logTrace("mlsd has failed, trying regular list (" + e + ")");
                }
                files = ftp.listFiles(path);
                validateReply(ftp, "list");
                logTraceReply(ftp);
            }
            if (isLogTrace()) {
                logTrace("list contains " + files.length + " entries");
            }

            // Subdirectories are dropped, so an empty listing or one with only directories yields
            // an empty list.
            final List<FtpEntry> res = new ArrayList<>();
            for (final FTPFile fi : files) {
                if (!fi.isDirectory()) {
                    res.add(new FtpEntry(ftpInfo, fi));
                }
            }
            return res;
        } finally {
            // Runs on every outcome once connect has succeeded, including login and listing
            // failures.
            ftp.disconnect();
        }
    }

    /**
     * Brings the cached copy at contentPath up to date with the remote entry and reports size and
     * progress through downloadHandler. It returns early, without transferring, when the cached
     * file is current or when the server no longer lists the file but a cached copy exists. It
     * throws InterruptedException when the handler is terminated.
     */
    @Override
    public void loadData(final FtpEntry ftpEntry, final FtpConnectionInfo ftpConnInfo,
                         final FtpBinaryUpdateHandler downloadHandler, final String contentPath)
            throws IOException, InterruptedException {
        // 128KBytes
        final int TRANSFER_BUFFER_SIZE = 131072;
        // 16KBytes
        final int NET_BUFFER_SIZE = 16384;
        // how many times a download is resumed after a read timeout
        final int TIMEOUT_RETRIES = 2;

        BufferedInputStream in_stream = null;
        BufferedOutputStream out_fos = null;
        boolean data_collected = false;

        // A negative progress value is reset so progress starts from 0.
        if (downloadHandler.getLoadProgress() < 0) {
            downloadHandler.setLoadProgress(0);
        }
        final FTPClient ftp = getClient();
        setupFtpClient(ftp);

        final IDependenciesProvider deps = AppContext.getInstance();
        final IContentCacheManager cacheManager = deps.getCacheManager();
        final String tmpCacheEntry = contentPath + ".part";
        File out_tmp_file = deps.getCacheManager().getCachedFile(tmpCacheEntry);
        final File out_file = deps.getCacheManager().getCachedFile(contentPath);
        // The lock is taken before the try so that the unlock in finally always matches it.
        cacheManager.lockWrite(tmpCacheEntry);

        try {
            // Stays 0 when nothing is cached yet, which forces a download.
            long modsince = 0;
            if (out_file.exists()) {
                modsince = cacheManager.getModifiedTimestamp(contentPath);
                // This first check uses the metadata from the earlier listing and avoids a
                // connection entirely. For example, an entry timestamp of 1000, a stored 1200 and
                // equal sizes skips the load.
                if (ftpEntry.timestamp <= modsince && ftpEntry.size == out_file.length()) {
                    logTrace("ftp file " + ftpEntry.name + " is not modified, skip loading");
                    dispatchExisting(out_file, downloadHandler);
                    return;
                }
            }

            // connect to ftp endpoint pointed by ftpConnInfo
            logTrace("opening connection to " + ftpConnInfo);

            ftp.connect(ftpConnInfo.host);
            ftp.login(ftpConnInfo.user, ftpConnInfo.pswd);
            validateReply(ftp, "login");
            ftp.enterLocalPassiveMode();

            FTPFile remote_file = null;
            // The remote path is built by joining the directory and the name with '/'.
            final String path = ftpConnInfo.dir + '/' + ftpEntry.name;
            try {
                remote_file = ftp.mlistFile(path);
                validateReply(ftp, "mlist");
                logTraceReply(ftp);
            } catch (final Exception e) {
                logTraceReply(ftp);
                if (isLogTrace()) {
                    logTrace("mlst has failed, trying regular list (" + e + ")");
                }
                final FTPFile[] files = ftp.listFiles(path);
                validateReply(ftp, "list");
                // LIST on a file path may return just that file, so the first entry is taken.
                if (files != null && files.length > 0) {
                    if (files.length > 1) {
                        logWarning("FTP server returned more than one file for file list request " + ftpConnInfo);
                    }
                    remote_file = files[0];
                }
                logTraceReply(ftp);
            }
            // With no remote file and a cached copy present, the cached copy is served instead of
            // failing.
            if (remote_file == null) {
                if (!out_file.exists()) {
                    throw new IOException("file was removed: " + ftpEntry.name);
                } else {
                    dispatchExisting(out_file, downloadHandler);
                }
                return;
            }


            if (downloadHandler.isTerminated()) {
                throw new InterruptedException("download has been canceled");
            }

            // Repeats the freshness check with the metadata the server reports now.
            final long modtime = remote_file.getTimestamp().getTimeInMillis();
            final long filesize = remote_file.getSize();

            if (out_file.exists() && modtime <= modsince && filesize == out_file.length()) {
                logTrace("ftp file " + ftpEntry.name + " is not modified on list, skip loading");
                dispatchExisting(out_file, downloadHandler);
                return;
            }
            logTrace("updating file " + ftpEntry.name + " from " + ftpConnInfo);
            downloadHandler.setLoadSize(filesize);
            logDebug("reading data from " + path + " on " + ftpConnInfo);
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            // Binary type is set first so the bytes arrive unaltered.
            in_stream = new BufferedInputStream(ftp.retrieveFileStream(path), NET_BUFFER_SIZE);

            if (!out_tmp_file.getParentFile().exists()) {
                out_tmp_file.getParentFile().mkdirs();
            }
            // Compares the expected size against the free space of the cache directory before
            // writing anything.
            if (filesize > out_tmp_file.getParentFile().getFreeSpace()) {
                throw new IOException("not enough free space to download file " + contentPath + ": it won't be downloaded");
            }

            // Opening the stream truncates any ".part" file left from an earlier attempt.
            out_fos = new BufferedOutputStream(new FileOutputStream(out_tmp_file), TRANSFER_BUFFER_SIZE);

            long last_load_progress_time = TimeProvider.elapsedRealtime();
            final byte[] buffer = new byte[8192];
            int bsize;
            long numb_of_bytes_received = 0;
            int resume_attempts = 0;
            // read from net to file
            while (true) {
                try {
                    while ((bsize = in_stream.read(buffer)) > 0) {
                        // Cancellation is checked after each read. out_fos is closed and nulled
                        // here so the finally block does not close it again.
                        if (downloadHandler.isTerminated()) {
                            logDebug("handler is terminated, interrupting download");
                            out_fos.close();
                            out_fos = null;
                            throw new InterruptedException("download has been canceled");
                        }
                        out_fos.write(buffer, 0, bsize);
                        numb_of_bytes_received += bsize;

                        // When more bytes arrive than announced, for example 1200 of 1000, the
                        // size is reset to -1.
                        if (filesize < numb_of_bytes_received) {
                            downloadHandler.setLoadSize(-1);
                        }
                        downloadHandler.setLoadProgress(numb_of_bytes_received);
                        // setLoadProgress runs on every chunk, but dispatchProgress runs at most
                        // about once per second.
                        if (TimeProvider.elapsedRealtime() - last_load_progress_time > 1000) {
                            last_load_progress_time = TimeProvider.elapsedRealtime();
                            downloadHandler.dispatchProgress(numb_of_bytes_received);
                        }
                    }
                    break;
                } catch (SocketTimeoutException ex) {
                    logDebug("timeout while downloading file from the FTP server: " + ex.getClass().getSimpleName() + " " + ex.getMessage());
                    // TIMEOUT_RETRIES is 2, so the first two timeouts are resumed (attempts 0 then
                    // 1) and the third is rethrown.
                    if (resume_attempts >= TIMEOUT_RETRIES) {
                        throw ex;
                    }
                    in_stream.close();
                    logDebug("try to resume file download");
                    try {
                        // Abort may fail because the control connection may already be dead, so
                        // its failure is only logged.
                        ftp.abort();
                    } catch (Throwable ex1) {
                        logDebug("failed to abort FTP connection: " + ex1.getMessage());
                    }

                    ftp.disconnect();
                    // A new session needs login, binary type and passive mode set again.
                    ftp.connect(ftpConnInfo.host);
                    ftp.login(ftpConnInfo.user, ftpConnInfo.pswd);
                    validateReply(ftp, "login");
                    ftp.setFileType(FTP.BINARY_FILE_TYPE);
                    ftp.enterLocalPassiveMode();
                    // REST asks the server to start at the number of bytes already written, which
                    // out_fos keeps open, so after 40000 bytes the transfer continues at offset
                    // 40000.
                    ftp.setRestartOffset(numb_of_bytes_received);
                    // attempt to resume download
                    final InputStream in_str = ftp.retrieveFileStream(path);
                    // A null stream means the server refused the restarted transfer, and the
                    // original timeout is rethrown.
                    if (in_str == null) {
                        logDebug("The FTP server doesn't support REST command, not resuming download: " + ftp.getReplyString());
                        throw ex;
                    }
                    in_stream = new BufferedInputStream(in_str, NET_BUFFER_SIZE);
                    resume_attempts++;
                }
            }

            // Flushing and closing come before the size check so the file length on disk includes
            // all written bytes.
            out_fos.flush();
            out_fos.close();
            out_fos = null;

            logDebug("done reading data from " + path + " on " + ftpConnInfo);


            out_tmp_file = new File(out_tmp_file.getAbsolutePath());
            // A file shorter than the bytes received points to a failed disk write. A file under 2
            // bytes counts as empty, so a 1-byte download is rejected.
            if (out_tmp_file.length() < numb_of_bytes_received && numb_of_bytes_received > 0) {
                throw new IOException("error writing to disk");
            } else if (out_tmp_file.length() < 2) {
                throw new IOException("empty content received");
            } else {
                try {
                    // The final entry stays locked while its signature, content and timestamp are
                    // written, and it is unlocked in finally.
                    cacheManager.lockWrite(contentPath);
                    cacheManager.createSignatureFile(contentPath, out_tmp_file);
                    renameFile(out_tmp_file, out_file);
                    // The remote modification time is stored so that the not-modified checks above
                    // can skip unchanged files on later calls.
                    cacheManager.setModifiedTimestamp(contentPath, modtime);
                } finally {
                    cacheManager.unlockWrite(contentPath);
                }
            }
            logDebug("renamed tmp to cache file " + out_file + " for " + path + " on " + ftpConnInfo);
            // This last dispatch reports the full byte count regardless of the one-second
            // throttle.
            downloadHandler.dispatchProgress(numb_of_bytes_received);
            data_collected = true;

        } finally {
            // only a completed download of new data counts as success
            downloadHandler.setDownloadFailed(!data_collected);
            // The temp entry is deleted on every exit path.
            if (out_tmp_file != null) {
                out_tmp_file.delete();
            }
            if (in_stream != null) try {
                in_stream.close();
            } catch (final Exception e) {
                logError("error closing in");
            }
            if (out_fos != null) try {
                out_fos.close();
            } catch (final Exception e) {
                logError("error closing out");
            }

            // Disconnects only if still connected, which covers the early returns and the
            // failures.
            if (ftp != null && ftp.isConnected())
                ftp.disconnect();
            // Releases the temp-entry lock taken before the try.
            cacheManager.unlockWrite(tmpCacheEntry);
        }
    }

    /**
     * The server reply is logged only when trace logging is on.
     */
    private void logTraceReply(final FTPClient ftp) {
        if (isLogTrace()) {
            logTrace(ftp.getReplyString());
        }
    }
}
