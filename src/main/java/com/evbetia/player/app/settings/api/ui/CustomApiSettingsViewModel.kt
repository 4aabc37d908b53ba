/*
 * Edits one custom API setting: selectModifiedOrCreate must run first to pick the target, and save
 * then either adds the current model or updates the stored entry at the remembered index.
 */
package com.evbetia.player.app.settings.api.ui

import androidx.lifecycle.ViewModel
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingModel
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository

class CustomApiSettingsViewModel(
    val repository: CustomApiSettingsRepository,
) : ViewModel() {

    private var modifiedIndex: Int? = null
    var currentModelCustom = CustomApiSettingModel()

    fun selectModifiedOrCreate(index: Int?) {
        modifiedIndex = index
        // A null index yields a fresh default model, while a given index loads the stored one
        // through repository.getSettingModel.
        currentModelCustom = index?.let(repository::getSettingModel) ?: CustomApiSettingModel()
    }

    fun save() {
        val index = modifiedIndex
        if (index == null) {
            repository.add(currentModelCustom)
        } else {
            repository.update(index, currentModelCustom)
        }
    }
}
