/*
 * Keeps DataStore Preferences in memory inside a MutableStateFlow, so reads and writes touch no
 * file and start empty with each new instance.
 */
package com.evbetia.player.app.onboarding.repo.mock

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update

class MockDataStore : DataStore<Preferences> {

    private val mockPreferences = MutableStateFlow(emptyPreferences())

    /**
     * Emits the current Preferences and every later value written through updateData.
     */
    override val data: Flow<Preferences> get() = flow {
        emitAll(mockPreferences)
    }

    override suspend fun updateData(transform: suspend (t: Preferences) -> Preferences)  : Preferences{
        // update applies the transform in a compare-and-set loop, so under concurrent writes the
        // transform may run more than once.
        mockPreferences.update { transform(it) }
        return mockPreferences.value
    }
}
