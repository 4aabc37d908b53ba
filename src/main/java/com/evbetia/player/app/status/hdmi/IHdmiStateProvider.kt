package com.evbetia.player.app.status.hdmi

interface IHdmiStateProvider {
    fun register()
    fun unregister()

    /**
     * State is read on demand through this property; no callback is declared.
     */
    val currentHdmiState: HdmiState
}
