/*
 * Declares a typed DataStore string preferences key for the device id.
 */
package com.evbetia.player.app.onboarding.repo

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

class DataStoreConsts {
    companion object {
        /**
         * Renaming "device_id" leaves values saved under the old name unread.
         */
        val DEVICE_ID_KEY: Preferences.Key<String> = stringPreferencesKey("device_id")
    }
}
