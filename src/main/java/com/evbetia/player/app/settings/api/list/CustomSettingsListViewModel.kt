/*
 * Exposes the repository's settings list as LiveData and removes an entry by index.
 */
package com.evbetia.player.app.settings.api.list

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsListModel
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository

class CustomSettingsListViewModel(private val apiSettingsRepository: CustomApiSettingsRepository)
    : ViewModel() {
    val settingsList: MutableLiveData<CustomApiSettingsListModel>  = MutableLiveData(apiSettingsRepository.apiSettingsListModel)

    fun delete(index: Int) {
        apiSettingsRepository.deleteSettingsApi(index)
        // postValue delivers on the main thread, so observers see the list only after
        // deleteSettingsApi has run.
        settingsList.postValue(apiSettingsRepository.apiSettingsListModel)
    }
}
