/*
 * Lists, serializes and caches remote files for every FTP-style service. Subclasses supply only
 * list(). listAsJson sorts the entries it returns and writes them as text under a files key, and
 * fromJson reads that text back into FtpEntry objects. The two file helpers serve cache loading:
 * one reports an already-cached file to a progress handler, the other swaps a finished temp file
 * in as the cache file.
 */
package com.evbetia.player.model.widget.ftp

import com.google.gson.JsonParser
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.SftpException
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.model.base.Loggable
import org.apache.commons.lang3.StringUtils
import java.io.File
import java.io.IOException
import java.net.SocketException
import java.util.Collections

abstract class FtpServiceBase(val context: IAppContext) : Loggable(), IFtpService {

  companion object {
    const val RESUME_TRIES = 2
    const val CONNECT_TIMEOUT = 20000
    const val DATA_TIMEOUT = 20000
    const val BUFFER_SIZE = 65536
  }

  var logger: ILogger = context.logger

  @Throws(SocketException::class, IOException::class, JSchException::class, SftpException::class)
  abstract fun list(ftpConn: FtpConnectionInfo): List<FtpEntry>

  @Throws(SocketException::class, IOException::class, JSchException::class, SftpException::class)
  override fun listAsJson(ftpConnInfo: FtpConnectionInfo): String? {
    val entries = list(ftpConnInfo)
    // Sorts the list in place, so list() must return a mutable list.
    Collections.sort(entries, FtpService.byNameComparator)

    val sb = StringBuilder("{files:[\n")
    for (entry in entries) {
      sb.append(entry.toJson())
      sb.append(",\n")
    }
    // drop the separator after the last entry
    if (sb.endsWith(",\n")) sb.setLength(sb.length - 2)
    // With no entries the result is "{files:[\n\n]}", an empty array.
    sb.append("\n]}")
    return sb.toString()
  }

  override fun fromJson(ftpJson: String): List<FtpEntry> {

    val entries = ArrayList<FtpEntry>()
    // Null or empty text returns an empty list without parsing.
    if (StringUtils.isEmpty(ftpJson)) return entries

    val root = JsonParser().parse(ftpJson).asJsonObject
    val jsonArray = root.get("files").asJsonArray

    val count = jsonArray.size()
    for (index in 0 until count) {
      val el = jsonArray.get(index)

      // Array elements that are not objects are skipped silently.
      if (el.isJsonObject) entries.add(FtpEntry(el.asJsonObject))
    }
    return entries
  }

  /**
   * Sets both loadSize and loadProgress to the file's length, so a 4096-byte file reports 4096 of
   * 4096 and looks complete.
   */
  fun dispatchExisting(cacheFile: File, updateHandler: FtpBinaryUpdateHandler) {
    val curSize = cacheFile.length()
    updateHandler.loadSize = curSize
    updateHandler.loadProgress = curSize
    updateHandler.dispatchProgress(curSize)
  }

  @Throws(IOException::class)
  fun renameFile(cacheTmpFile: File, cacheFile: File) {
    if (cacheFile.exists() && !cacheFile.delete())
      throw IOException("can not delete old cache file $cacheFile")
    if (!cacheTmpFile.renameTo(cacheFile))
      throw IOException("can not rename new data file to cache file $cacheFile")
  }

}
