/*
 * Reads HDMI connection state from a fixed system file on each query. After trimming, the content
 * "1" means connected and any other content means disconnected. A missing file or a read error
 * sets a flag shared by all instances, and from then on every query returns undefined without
 * touching the file. register and unregister do nothing, since a file offers nothing to subscribe
 * to.
 */
package com.evbetia.player.app.conf.hdmi

import com.evbetia.player.app.status.hdmi.HdmiState
import com.evbetia.player.app.status.hdmi.IHdmiStateProvider
import com.evbetia.player.model.base.Loggable
import java.io.File
import java.nio.charset.Charset
import org.apache.commons.io.FileUtils

class AndroidHmdiStateFileProvider : Loggable(), IHdmiStateProvider {


  override fun getCurrentHdmiState(): HdmiState = getHdmiState()

  private fun getHdmiState(): HdmiState {
    if (hdmiDetectFailed) return HdmiState.UNDEFINED
    val hdmiFile = File(HDMI_FILE_PATH)
    try {
      if (hdmiFile.exists()) {
        val fileContent =
          FileUtils.readFileToString(hdmiFile, Charset.defaultCharset()).trim { it <= ' ' }
        val state =
          if ("1" == fileContent) HdmiState.CONNECTED else HdmiState.DISCONNECTED
        logInfo("HDMI status: ${state.getName()}")
        return state
      } else {
        hdmiDetectFailed = true
        return HdmiState.UNDEFINED
      }
    } catch (e: Exception) {
      logWarning("Unable to get the HDMI status from '$HDMI_FILE_PATH'", e)
      hdmiDetectFailed = true
      return HdmiState.UNDEFINED
    }
  }

  override fun register() {

  }

  override fun unregister() {

  }

  companion object {
    // Shared across instances: once the file is missing or unreadable, it is not tried again
    @Volatile
    var hdmiDetectFailed = false

    private const val HDMI_FILE_PATH = "/sys/class/display/display0.HDMI/connect"
  }
}
