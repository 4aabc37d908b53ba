/*
 * Carries a configuration name across a process restart. handleConfigurationUpdated saves the name
 * under RESTARTED_CONF_KEY in the environment preferences and then kills and restarts the activity
 * process. After the restart, handleRestartedConfiguration reads the saved name, clears it and
 * shows it in a toast. Because the key is cleared on read, a restart announces its configuration
 * only once.
 */
package com.evbetia.player.app.activity.viewer

import android.widget.Toast
import com.evbetia.player.app.ViewerActivity
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.log.ObjectLogger

class ViewerConfUpdateHandler(
    private val viewerActivity: ViewerActivity,
    private val appContext: IAndroidAppContext
) {
    private val logger = ObjectLogger(appContext.logger, this)

    fun handleRestartedConfiguration() {
        val restartedConfKey = RESTARTED_CONF_KEY
        val preferences = appContext.envConf.preferences

        preferences.getString(restartedConfKey)?.also { restartedConf ->
            preferences.putString(restartedConfKey, null)
            val message = "Configuration '$restartedConf' has been applied"
            logger.debug(message)
            Toast.makeText(viewerActivity, message, Toast.LENGTH_LONG).show()
        }
    }

    fun handleConfigurationUpdated(confName: String?, restartScheduler: ViewerRestartScheduler?): Boolean {
        // The work is posted to the decor view, so the toast and restart run later on the view's
        // thread; the method returns true without waiting for them.
        viewerActivity.window.decorView.post {
            if (appContext.sharedStore.isNotifyOn) {
                Toast.makeText(
                    viewerActivity.applicationContext,
                    "Restarting to apply configuration",
                    Toast.LENGTH_LONG
                ).show()
            }

            appContext.envConf.preferences.putString(RESTARTED_CONF_KEY, confName ?: "")
            // A scheduler passed in does the restart; without one, the static
            // ViewerRestartScheduler helper restarts the process for this activity.
            restartScheduler?.killAndRestartActivityProcess(true)
                ?: ViewerRestartScheduler.killAndRestartActivityProcess(viewerActivity, appContext, true)
        }
        return true
    }

    companion object {
        const val RESTARTED_CONF_KEY = "__restartedConf"
    }
}
