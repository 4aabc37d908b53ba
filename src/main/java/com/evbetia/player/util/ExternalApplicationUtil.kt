/*
 * Launches another installed application by package name from the current player activity and
 * copies optional key-value parameters into the launch intent as extras. Each failure, whether a
 * null name, a lookup exception, no launch intent or no current player, is logged as an error and
 * the method returns without launching anything.
 */
package com.evbetia.player.util

import android.content.Intent
import android.content.pm.PackageManager
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationAdditParamsModel

object ExternalApplicationUtil {
    const val TAG: String = "ExternalApplicationUtil"

    fun openExternalApplication(applicationName: String?, additionalParams: List<TouchOpenApplicationAdditParamsModel>?) {
        if (applicationName == null) {
            AppContext.logger().error(TAG, "openExternalApplication error: applicationName is null")
            return
        }

        val context: IAndroidAppContext = AndroidAppContext.getInstance()
        var intent: Intent? = null
        // A lookup exception is logged and leaves intent null, so the intent-is-null error below
        // is logged as well.
        try {
            val pm: PackageManager = context.context.packageManager
            intent = pm.getLaunchIntentForPackage(applicationName)
        } catch (e: Exception) {
            AppContext.logger().error(TAG, "openExternalApplication $applicationName: $e")
        }

        if (intent != null) {
            putParamsToIntent(additionalParams, intent)
            val activity = context.currentPlayer
            if (activity != null) {
                activity.startActivity(intent)
            } else {
                AppContext.logger().error(TAG, "openExternalApplication $applicationName: currentPlayer is null")
            }
        } else {
            AppContext.logger().error(TAG, "openExternalApplication $applicationName: intent is null")
        }
    }

    fun putParamsToIntent(additionalParams: List<TouchOpenApplicationAdditParamsModel>?, intent: Intent) {
        if (!CollectionsUtil.isEmpty(additionalParams)) {
            // Extras are written in list order, so when a key repeats, the last value wins.
            for (param in additionalParams!!) {
                intent.putExtra(param.key, param.value)
            }
        }
    }
}
