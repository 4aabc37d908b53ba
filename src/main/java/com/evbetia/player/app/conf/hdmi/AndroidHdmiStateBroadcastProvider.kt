/*
 * Tracks HDMI state through a broadcast receiver registered for the HDMI plug and HDMI audio plug
 * actions. Queries return whatever the receiver last recorded, so the state stays at its initial
 * value until register has run and an event arrives.
 */
package com.evbetia.player.app.conf.hdmi

import android.content.Context
import android.content.IntentFilter
import com.evbetia.player.app.status.hdmi.HdmiState
import com.evbetia.player.app.status.hdmi.IHdmiStateProvider

class AndroidHdmiStateBroadcastProvider(val context: Context) : IHdmiStateProvider {

  private val hdmiStateReceiver: HdmiPluggingStateBroadcastReceiver = HdmiPluggingStateBroadcastReceiver()

  override fun getCurrentHdmiState(): HdmiState = hdmiStateReceiver.hdmiState

  override fun register() {
    val intentFilter = IntentFilter().apply {
      addAction(HdmiPluggingStateBroadcastReceiver.HDMI_PLUGGED_ACTION)
      addAction(HdmiPluggingStateBroadcastReceiver.HDMI_AUDIO_PLUG_ACTION)
    }
    context.registerReceiver(hdmiStateReceiver, intentFilter)
  }

  override fun unregister() {
    // Android throws IllegalArgumentException when unregistering a receiver that is not
    // registered, so each call must follow a matching register.
    context.unregisterReceiver(hdmiStateReceiver)
  }

}
