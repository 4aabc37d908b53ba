/*
 * Actions that the API settings fragments forward to their host activity so it can switch screens.
 */
package com.evbetia.player.app.settings.api

interface ApiSettingsCallback {
    fun onAddClicked()
    fun onModifyClicked(position: Int)
    fun onSaveClicked()
    fun onCancelClicked()
}
