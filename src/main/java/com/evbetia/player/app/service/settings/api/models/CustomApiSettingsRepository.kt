/*
 * Keeps the custom API setting list in memory and mirrors it to the property store as one Gson
 * JSON string under a fixed key. The list is read once, when the repository is built. Each add,
 * update or delete changes the in-memory list and then rewrites the whole JSON. Callers address
 * entries by list position, so positions shift after a delete.
 */
package com.evbetia.player.app.service.settings.api.models

import com.google.gson.Gson
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.store.IPropertyStore

class CustomApiSettingsRepository(
    private val propertyStore: IPropertyStore,
) {

    companion object {
        val ApiIntegrationSettingsListKey = "ApiIntegrationSettingsList"
    }

    private val gson = Gson()
    private val logger: ILogger = AppContext.logger()

    /**
     * Property initializers run in declaration order, so gson and logger, which this load uses,
     * must stay declared above it.
     */
    val apiSettingsListModel: CustomApiSettingsListModel = getSettingsListModel()

    private fun getSettingsListModel(): CustomApiSettingsListModel {
        val settingsString = propertyStore.getString(ApiIntegrationSettingsListKey)
        // A missing key yields an empty list rather than null.
        return if (settingsString != null) {
            var model = CustomApiSettingsListModel()

            model = gson.fromJson(
                settingsString,
                CustomApiSettingsListModel::class.java
            )
            logger.info(
                CustomApiSettingsRepository::class.java.simpleName,
                "Reading api settings: $settingsString"
            )
            model
        } else
            CustomApiSettingsListModel()

    }

    fun getSettingModel(index: Int) = apiSettingsListModel.settingsList[index]

    fun deleteSettingsApi(index: Int) {
        apiSettingsListModel.settingsList.removeAt(index)

        save()
    }

    fun add(customApiSettingsModel: CustomApiSettingModel) {
        apiSettingsListModel.settingsList.add(customApiSettingsModel)
        save()
    }

    fun update(index: Int, customApiSettingModel: CustomApiSettingModel) {
        apiSettingsListModel.settingsList[index] = customApiSettingModel
        save()
    }

    /**
     * Each save replaces the stored value with the full list.
     */
    private fun save() {
        val serialized = gson.toJson(apiSettingsListModel)
        logger.info(
            CustomApiSettingsRepository::class.java.simpleName,
            "Saving api settings: $serialized"
        )
        propertyStore.putString(ApiIntegrationSettingsListKey, serialized)
    }
}
