/*
 * Stores the selected screen's key and name in the app context's user profile properties and
 * rebuilds a ScreenEntity from them.
 */
package com.evbetia.player.app.service.content

import com.evbetia.player.app.conf.IAppContext
import org.koin.java.KoinJavaComponent

class SelectedScreenService {
    private val SELSCREEN_KEY = "selscreen.key"
    private val SELSCREEN_NAME = "selscreen.name"
    val appContext: IAppContext by KoinJavaComponent.inject(IAppContext::class.java)

    fun getSelectedScreen(): ScreenEntity? {
        val properties = appContext.userProfileProperties
        val key = properties.getString(SELSCREEN_KEY)

        // A screen exists only when a key is stored. A stored name without a key gives null, and a
        // key without a name gives an entity with a null name.
        return if (key != null) {
            ScreenEntity().apply {
                this.key = key
                this.name = properties.getString(SELSCREEN_NAME)
            }
        } else {
            null
        }
    }

    fun saveSelectedScreen(screenEntity: ScreenEntity?) {
        // A null entity is ignored, so passing null leaves the stored screen unchanged.
        if (screenEntity != null) {
            val properties = appContext.userProfileProperties
            properties.putString(SELSCREEN_KEY, screenEntity.key)
            properties.putString(SELSCREEN_NAME, screenEntity.name)
        }
    }
}
