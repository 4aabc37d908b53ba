/*
 * Lists and downloads files from an SFTP server through JSch, with each call opening its own
 * session and disconnecting it when done. list connects, opens an sftp channel and wraps the
 * directory listing into FtpEntry objects. loadData copies one remote file into the content cache.
 * It skips unchanged files by comparing timestamps and sizes, streams the data into a
 * "<cacheName>.part" file and resumes at the current byte offset after socket timeouts. It then
 * checks the written length, signs the file, renames it into the cache file and stores the remote
 * mTime. The write lock on the temporary name is taken at the start and released on every exit,
 * with onLoadFail doing the cleanup and rethrowing, while progress and failure are reported
 * through the FtpBinaryUpdateHandler.
 */
package com.evbetia.player.model.widget.ftp

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpException
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.conf.IContentCacheManager
import com.evbetia.player.util.time.TimeProvider
import org.apache.commons.lang3.StringUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketTimeoutException
import java.util.Properties

/**
 * SFTP variant of FtpServiceBase; logging, RESUME_TRIES and renameFile come from the base class.
 */
class SftpService(context: IAppContext) : FtpServiceBase(context) {

    /**
     * Channel type name passed to Session.openChannel.
     */
    private val sftp = "sftp"

    /**
     * The block is a lambda invoked at once with (), so each call opens and connects a new channel
     * on the given session and casts it to ChannelSftp.
     */
    private fun getChannel(session: Session): ChannelSftp = {
        val channel = session.openChannel(sftp)
        channel.connect()
        channel as ChannelSftp
    }()

    private fun setupSession(ftpConn: FtpConnectionInfo): Session =
        try {
            // Each call builds a new JSch instance and session, so no connection state is shared
            // between calls.
            val session = JSch().getSession(ftpConn.user, ftpConn.host)
            session.setPassword(ftpConn.pswd)
            // Milliseconds, so connecting and socket reads give up after 20 seconds; a read stall
            // during a download surfaces as the SocketTimeoutException handled in loadData.
            session.timeout = 20000

            val config = Properties()
            // Host keys are not checked against a known-hosts list, so connect does not fail on an
            // unknown host key.
            config.put("StrictHostKeyChecking", "no")
            session.setConfig(config)

            session.connect()
            session
        } catch (e: JSchException) {
            // JSchException is rewrapped as IOException whose message includes the connection
            // info's string form, while the original is kept as the cause.
            throw IOException("Cannot connect to $ftpConn", e)
        }

    private fun listFiles(channelSftp: ChannelSftp, ftpConn: FtpConnectionInfo): List<FtpEntry> {
        // An empty or null dir lists the root "/".
        val filelist = channelSftp.ls(if (StringUtils.isEmpty(ftpConn.dir)) "/" else ftpConn.dir);
        for (f in filelist) {
            logDebug("file on server: $f")
        }
        val result = ArrayList<FtpEntry>(10)
        for (o in filelist) {
            // Each element of the ls result is cast to LsEntry, so an element of another type ends
            // the listing with a ClassCastException.
            val lsEntry = o as ChannelSftp.LsEntry
            result.add(FtpEntry(ftpConn, lsEntry))
        }
        return result;
    }

    @Throws(JSchException::class, SftpException::class, IOException::class)
    override fun list(ftpConn: FtpConnectionInfo): List<FtpEntry> {
        logger.debug(this, "ftp list request $ftpConn")
        var session: Session? = null
        return try {
            session = setupSession(ftpConn)
            listFiles(getChannel(session), ftpConn)
        } finally {
            // Runs on success and on failure, so the session is closed even when ls throws.
            session?.disconnect()
        }
    }

    @Throws(JSchException::class, SftpException::class, IOException::class, InterruptedException::class)
    override fun loadData(
        ftpEntry: FtpEntry,
        ftpConnInfo: FtpConnectionInfo,
        ftpBinaryUpdateHandler: FtpBinaryUpdateHandler,
        cacheName: String
    ) {
        // A negative progress left from earlier use is reset to 0 before downloading.
        if (ftpBinaryUpdateHandler.loadProgress < 0) {
            ftpBinaryUpdateHandler.loadProgress = 0
        }

        val dependencies = AppContext.getInstance()
        val cacheManager = dependencies.cacheManager
        val tmpName = "$cacheName.part"
        var tmp: File = dependencies.cacheManager.getCachedFile(tmpName)
        val cache: File = dependencies.cacheManager.getCachedFile(cacheName)
        // Held for the whole download; every return path and onLoadFail calls
        // unlockWrite(tmpName).
        cacheManager.lockWrite(tmpName)
        var session: Session? = null
        // Save to tmp, i.e. cacheName.part
        // From tmp, move to cache, i.e. cacheName
        //
        // If exception occurs (or data was not fully received),
        // tmp file is removed
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        var modified = 0L
        var skipUpdate = false
        var remoteFilePath = ""
        try {
            // First up-to-date check uses the listing metadata: with entry timestamp 1000, stored
            // timestamp 1200 and equal sizes, nothing is downloaded and no session is opened.
            if (cache.exists()) {
                modified = cacheManager.getModifiedTimestamp(cacheName)
                if (
                    ftpEntry.timestamp <= modified
                    && ftpEntry.size == cache.length()
                ) {
                    if (isLogTrace) {
                        logTrace("ftp file " + ftpEntry.name + " is not modified, skip loading")
                    }
                    dispatchExisting(cache, ftpBinaryUpdateHandler)
                    skipUpdate = true
                }
            } else {
                modified = 0L
            }
            if (!skipUpdate) {
                logTrace("opening connection to $ftpConnInfo")
                // For dir "/media" and name "a.mp4" this gives "/media/a.mp4".
                remoteFilePath = ftpConnInfo.dir + "/" + ftpEntry.name
                session = setupSession(ftpConnInfo)
            }
        } catch (e: Throwable) {
            // Streams are still unopened here; onLoadFail rethrows, so code after a catch block
            // runs only when the try succeeded.
            inputStream = null
            outputStream = null
            onLoadFail(cacheManager, tmp, inputStream, outputStream, session, e, ftpBinaryUpdateHandler, tmpName)
        }
        // The skip path still calls setDownloadFailed(true), then clears the tmp file and lock;
        // session is null here, so nothing needs disconnecting.
        if (skipUpdate) {
            ftpBinaryUpdateHandler.setDownloadFailed(true)
            tmp.delete()
            cacheManager.unlockWrite(tmpName)
            return
        }

        var mTime = 0
        var fileSize = 0L
        try {
            // session is non-null here, because setupSession either returned it or threw into
            // onLoadFail.
            val channel = getChannel(session!!)

            val stat = channel.stat(remoteFilePath)
            if (stat == null) {
                if (!cache.exists()) {
                    throw IOException("file was removed: " + ftpEntry.name)
                }
                // no such file
                dispatchExisting(cache, ftpBinaryUpdateHandler)
                skipUpdate = true
            } else {
                if (ftpBinaryUpdateHandler.isTerminated) {
                    throw InterruptedException("download has been canceled")
                }
                mTime = stat.mTime
                fileSize = stat.size
                // Second check uses the server's stat: a cached file with the same size and an
                // mTime not newer than the stored timestamp is reused instead of downloaded.
                if (cache.exists() && mTime <= modified && fileSize == cache.length()) {
                    logTrace("ftp file " + ftpEntry.name + " is not modified on list, skip loading")
                    dispatchExisting(cache, ftpBinaryUpdateHandler)
                    skipUpdate = true
                } else {
                    logTrace(
                        "updating file " + ftpEntry.name
                                + " from " + ftpConnInfo
                    )
                    // Expected size is published before the stream opens so progress can be
                    // related to it.
                    ftpBinaryUpdateHandler.loadSize = fileSize

                    logDebug(
                        "reading data from "
                                + remoteFilePath + " on " + ftpConnInfo
                    )
                    inputStream = BufferedInputStream(channel.get(remoteFilePath), 16384)
                }
            }
        } catch (e: Throwable) {
            inputStream = null
            outputStream = null
            onLoadFail(cacheManager, tmp, inputStream, outputStream, session, e, ftpBinaryUpdateHandler, tmpName)
        }
        // Unlike the first skip path, a session is open here and must be disconnected.
        if (skipUpdate) {
            ftpBinaryUpdateHandler.setDownloadFailed(true)
            tmp.delete()
            session?.disconnect()
            cacheManager.unlockWrite(tmpName)
            return
        }

        try {
            if (!tmp.parentFile.exists()) {
                tmp.parentFile.mkdirs()
            }
            // Fails before any byte is written: for example, 500 MB remote and 300 MB free aborts
            // at once.
            if (fileSize > tmp.parentFile.freeSpace) {
                throw IOException("not enough free space to download file $cacheName: it won't be downloaded")
            }

            outputStream = BufferedOutputStream(FileOutputStream(tmp), 131072)
        } catch (e: Throwable) {
            outputStream = null
            onLoadFail(cacheManager, tmp, inputStream, outputStream, session, e, ftpBinaryUpdateHandler, tmpName)
        }

        // count totals the bytes over all resumed streams and is used as the resume offset.
        val buff = ByteArray(8192)
        var count = 0L
        var repeatTimes = 0
        var lastProgressTime: Long = 0

        try {
            lastProgressTime = TimeProvider.elapsedRealtime()
        } catch (e: Throwable) {
            onLoadFail(cacheManager, tmp, inputStream, outputStream, session, e, ftpBinaryUpdateHandler, tmpName)
        }

        try {
            // Each pass reads until end of stream or a socket timeout; a timeout reconnects and
            // starts another pass, within both this limit of 3 and RESUME_TRIES.
            loop@ while (repeatTimes < 3) {
                var socketTimeout: SocketTimeoutException? = null
                try {
                    while (true) {
                        val bytesRead = inputStream!!.read(buff)
                        // read returns -1 at end of stream, and a value of 0 is also treated as
                        // done.
                        if (bytesRead <= 0) {
                            // read done
                            break
                        }
                        // Checked after each read and before writing; the output is closed and
                        // nulled here so onLoadFail does not close it again.
                        if (ftpBinaryUpdateHandler.isTerminated) {
                            logDebug("handler is terminated, interrupting download")
                            outputStream!!.close()
                            outputStream = null
                            throw InterruptedException(
                                "download has been canceled"
                            )
                        }
                        outputStream!!.write(buff, 0, bytesRead)
                        count += bytesRead
                        // If the server sends more bytes than stat reported, loadSize is set to
                        // -1.
                        if (fileSize < count) {
                            ftpBinaryUpdateHandler.loadSize = -1
                        }
                        ftpBinaryUpdateHandler.loadProgress = count
                        // loadProgress changes with every chunk, but dispatchProgress is called at
                        // most about once per second.
                        if (TimeProvider.elapsedRealtime() - lastProgressTime > 1000L) {
                            lastProgressTime = TimeProvider.elapsedRealtime()
                            ftpBinaryUpdateHandler.dispatchProgress(count)
                        }
                    }
                } catch (e: SocketTimeoutException) {
                    socketTimeout = e
                }

                if (socketTimeout != null) {
                    logDebug(
                        "timeout while downloading file from the FTP server: ${socketTimeout.javaClass.simpleName} ${socketTimeout.message}"
                    )
                    // Once the retry count reaches RESUME_TRIES, the original timeout is rethrown.
                    if (repeatTimes >= FtpServiceBase.RESUME_TRIES) {
                        throw socketTimeout
                    }
                    inputStream!!.close()
                    logDebug("try to resume file download")
                    try {
                        session?.disconnect()
                    } catch (e: Throwable) {
                        logDebug("failed to abort FTP connection: ${e.message}")
                    }
                    // A fresh session is used because the old one was disconnected above.
                    session = setupSession(ftpConnInfo)
                    // create a new stream
                    val newStream = getChannel(session).get(remoteFilePath, null, count)
                        ?: throw socketTimeout
                    inputStream = BufferedInputStream(newStream, 16384)
                    repeatTimes++
                } else {// read done
                    // No timeout means the inner loop reached the end of the stream.
                    break@loop
                }
            }
            outputStream?.flush()
        } catch (e: Throwable) {
            try {
                // If this close fails, onLoadFail reports the close error instead of e.
                outputStream?.close()
            } catch (closeError: Throwable) {
                onLoadFail(cacheManager, tmp, inputStream, outputStream, session, closeError, ftpBinaryUpdateHandler, tmpName)
            }
            // Nulled so onLoadFail does not try to close it again.
            outputStream = null
            onLoadFail(cacheManager, tmp, inputStream, outputStream, session, e, ftpBinaryUpdateHandler, tmpName)
        }
        try {
            outputStream?.close()
            outputStream = null
        } catch (e: Throwable) {
            onLoadFail(cacheManager, tmp, inputStream, outputStream, session, e, ftpBinaryUpdateHandler, tmpName)
        }
        try {
            if (isLogDebug) {
                logDebug(
                    "done reading data from "
                            + remoteFilePath + " on " + ftpConnInfo
                )
            }
        } catch (e: Throwable) {
            onLoadFail(cacheManager, tmp, inputStream, outputStream, session, e, ftpBinaryUpdateHandler, tmpName)
        }
        try {
            // re-create the File so its size is read from disk again
            tmp = File(tmp.absolutePath)
        } catch (e: Throwable) {
            onLoadFail(cacheManager, tmp, inputStream, outputStream, session, e, ftpBinaryUpdateHandler, tmpName)
        }
        try {
            // Guards against short writes: if count is 10,000 but the file holds 8,192 bytes, the
            // download fails.
            if (tmp.length() < count && count > 0L) {
                throw IOException("error writing to disk")
            }
            // Files under 2 bytes are rejected, which also covers a zero-byte download.
            if (tmp.length() < 2L) {
                throw IOException("empty content received")
            }
        } catch (e: Throwable) {
            onLoadFail(cacheManager, tmp, inputStream, outputStream, session, e, ftpBinaryUpdateHandler, tmpName)
        }
        try {
            try {
                // The cache-name lock covers signing, renaming and timestamp update and is
                // released in finally even if one of them throws.
                cacheManager.lockWrite(cacheName)
                // The signature is computed from tmp before it is renamed over the cache file.
                cacheManager.createSignatureFile(cacheName, tmp)
                renameFile(tmp, cache)
                // setModifiedTimestamp
                cacheManager.setModifiedTimestamp(cacheName, mTime.toLong())
            } finally {
                cacheManager.unlockWrite(cacheName)
            }
            logDebug(
                ("renamed tmp to cache file " + cache
                        + " for " + remoteFilePath + "  on " + ftpConnInfo)
            )
            // A final dispatch reports the full count, since the throttled loop may have skipped
            // the last update.
            ftpBinaryUpdateHandler.dispatchProgress(count)
        } catch (e: Throwable) {
            onLoadFail(cacheManager, tmp, inputStream, outputStream, session, e, ftpBinaryUpdateHandler, tmpName)
        }

        ftpBinaryUpdateHandler.setDownloadFailed(false)
        // Deletes whatever remains at the tmp path after the rename.
        tmp.delete()
        try {
            inputStream?.close()
        } catch (e: Exception) {
            logError("error closing in")
        }
        session?.disconnect()
        cacheManager.unlockWrite(tmpName)
    }

    // Marks the download as failed, releases streams, session and lock, then rethrows the error
    private fun onLoadFail(
        cacheManager: IContentCacheManager,
        tmp: File,
        inputStream: InputStream?,
        outputStream: OutputStream?,
        session: Session?,
        e: Throwable,
        ftpBinaryUpdateHandler: FtpBinaryUpdateHandler,
        tmpName: String
    ): Nothing {
        ftpBinaryUpdateHandler.setDownloadFailed(true)
        tmp.delete()
        // Close errors are only logged, so the original error e is the one rethrown.
        if (inputStream != null) {
            try {
                inputStream.close()
            } catch (ex: Exception) {
                logError("error closing in")
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close()
            } catch (ex: Exception) {
                logError("error closing out")
            }
        }
        session?.disconnect()
        cacheManager.unlockWrite(tmpName)
        // Return type Nothing lets callers use this call like a throw, so the compiler treats code
        // after each catch block as reached only on success.
        throw e
    }
}
