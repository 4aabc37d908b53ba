/*
 * Chooses an IFtpService implementation from a protocol name.
 */
package com.evbetia.player.model.widget.ftp

import com.evbetia.player.app.conf.IAppContext
import org.apache.commons.lang3.NotImplementedException

class FtpServiceFactory(private val appContext: IAppContext) {

  companion object {
    private const val FTP_PROTOCOL = "FTP"
    private const val SFTP_PROTOCOL = "SFTP"
    private const val FTPS_PROTOCOL = "FTPS"

    fun getFTP(): String {
      return FTP_PROTOCOL
    }
  }

  /**
   * Matching is exact and case-sensitive, and each call returns a new instance. Null or any other
   * name throws NotImplementedException.
   */
  fun getFtpService(protocol: String?): IFtpService {
    return when (protocol) {
      FTP_PROTOCOL -> FtpService(appContext)
      FTPS_PROTOCOL -> FtpSService(appContext)
      SFTP_PROTOCOL -> SftpService(appContext)
      else -> throw NotImplementedException("There is no service implemented for $protocol")
    }
  }
}
