/*
 * Combines a broadcast-based source and a file-based source of HDMI state. A query asks each
 * source in list order and returns the first defined answer, while register and unregister are
 * forwarded to every source. Because the broadcast source comes first, the file is read only while
 * no usable broadcast has arrived.
 */
package com.evbetia.player.app.conf.hdmi

import android.content.Context
import com.evbetia.player.app.status.hdmi.HdmiState
import com.evbetia.player.app.status.hdmi.IHdmiStateProvider
import com.evbetia.player.model.base.Loggable

class AndroidHdmiStateProvider(context: Context) : Loggable(), IHdmiStateProvider {

  private val providers = arrayListOf<IHdmiStateProvider>()

  init {
    providers.add(AndroidHdmiStateBroadcastProvider(context))
    providers.add(AndroidHmdiStateFileProvider())
  }

  override fun getCurrentHdmiState(): HdmiState = getHdmiState()

  // First provider that reports a defined state wins
  private fun getHdmiState(): HdmiState {
    for (provider in providers) {
      val state = provider.getCurrentHdmiState()
      if (state != HdmiState.UNDEFINED) return state
    }
    // Reached when both sources are undefined, for example before any broadcast and after the file
    // has been marked as failed.
    return HdmiState.UNDEFINED
  }

  override fun register() =
    providers.forEach { it.register() }

  override fun unregister() =
    providers.forEach { it.unregister() }
}
