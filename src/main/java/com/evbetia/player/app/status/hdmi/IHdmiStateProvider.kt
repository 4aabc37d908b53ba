package com.evbetia.player.app.status.hdmi

interface IHdmiStateProvider {
    fun register()
    fun unregister()

    /**
     * State is read on demand; no callback is declared.
     */
    fun getCurrentHdmiState(): HdmiState
}
