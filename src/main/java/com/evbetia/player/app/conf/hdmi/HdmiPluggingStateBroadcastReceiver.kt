/*
 * Keeps the latest HDMI connection state from two system broadcasts. The HDMI plug intent carries
 * a boolean "state" extra, and the HDMI audio plug intent carries an integer plug state. Each
 * event changes the state only when its extra is present; otherwise the previous value is kept.
 * The state is undefined until the first usable event.
 */
package com.evbetia.player.app.conf.hdmi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.status.hdmi.HdmiState

class HdmiPluggingStateBroadcastReceiver: BroadcastReceiver() {
  companion object {
    const val HDMI_PLUGGED_ACTION: String = "android.intent.action.HDMI_PLUGGED"
    const val HDMI_AUDIO_PLUG_ACTION: String = "android.media.action.HDMI_AUDIO_PLUG"
    const val STATE_EXTRA = "state"
  }

  var hdmiState: HdmiState = HdmiState.UNDEFINED
    private set

  /**
   * Fetched once, when the receiver is constructed, so AppContext must be initialized before this
   * receiver is created.
   */
  val logger: ILogger = AppContext.getInstance().logger

  override fun onReceive(context: Context, intent: Intent) {
    when (intent.action) {
      HDMI_AUDIO_PLUG_ACTION -> readPlugState(intent)
      HDMI_PLUGGED_ACTION -> readState(intent)
    }

    logger.info(this, "onReceived Action: ${intent.action} HDMIState: $hdmiState")
  }

  private fun readPlugState(intent: Intent) {
    if (intent.hasExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE)) {
      // The -1 default cannot appear here because hasExtra was checked first, and any value other
      // than 0 or 1 leaves the state unchanged.
      val pluggedState = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1)
      logger.debug(this, "readPlugState. android.media.extra.AUDIO_PLUG_STATE: $pluggedState")

      when (pluggedState) {
        0 -> hdmiState = HdmiState.DISCONNECTED
        1 -> hdmiState = HdmiState.CONNECTED
      }
    }
  }

  private fun readState(intent: Intent) {
    if (intent.hasExtra(STATE_EXTRA)) {
      // The false default is never used, because the extra's presence was checked first.
      val state = intent.getBooleanExtra(STATE_EXTRA, false)
      logger.debug(this, "ReadState. state: $state")

      hdmiState = if (state) HdmiState.CONNECTED else HdmiState.DISCONNECTED
    }
  }
}
