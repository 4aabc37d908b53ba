/*
 * Wraps the setting list so it is stored as one JSON object.
 */
package com.evbetia.player.app.service.settings.api.models

data class CustomApiSettingsListModel(
    var settingsList: MutableList<CustomApiSettingModel> = mutableListOf()
)
