/*
 * Defines the contract for loading a remote entry into a named cache, listing a server as JSON
 * text and parsing that text back into entries.
 */
package com.evbetia.player.model.widget.ftp

import com.jcraft.jsch.JSchException
import com.jcraft.jsch.SftpException
import java.io.IOException

interface IFtpService {

  @Throws(IOException::class, InterruptedException::class, JSchException::class, SftpException::class)
  fun loadData(ftpEntry: FtpEntry, ftpConnInfo: FtpConnectionInfo, ftpBinaryUpdateHandler: FtpBinaryUpdateHandler, cacheName: String)

  @Throws(IOException::class, JSchException::class, SftpException::class)
  fun listAsJson(ftpConnInfo: FtpConnectionInfo): String?

  fun fromJson(ftpJson: String): List<FtpEntry>
}
