/*
 * Asks the user to grant the draw-over-other-apps permission and reports the outcome through a
 * callback. Each settings screen is opened with a new request code that is stored against its
 * callback. The host activity must pass its onActivityResult calls here so that the stored
 * callback runs. If there is no overlay settings screen, a dialog sends the user to accessibility
 * settings, or to general settings if those cannot be opened. destroy drops all pending callbacks,
 * so results that arrive later are ignored.
 */
package com.evbetia.player.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import com.evbetia.player.app.services.restore.UserInteractionListenerService

class BackgroundLaunchPermissionHandler(
    var activity: Activity
) {
    private val ACTION_MANAGE_OVERLAY_PERMISSION = "android.settings.action.MANAGE_OVERLAY_PERMISSION"
    /**
     * Entries are removed only by destroy, so every launched request keeps its callback until
     * then.
     */
    private val callbacks = HashMap<Int, ResultsCallback>()
    /**
     * Codes are pre-incremented before use, so the first launch uses 6301237, the next 6301238,
     * and so on.
     */
    private var latestRequestCode = 6301236

    fun requestOverlayPermission(callback: ResultsCallback): Boolean {
        var returnValue = true
        // If the permission is already granted, the callback runs at once with true and no screen
        // opens.
        if (AndroidUtil.canDrawOverlay(activity)) {
            callback.onResult(true, null)
            return true
        }
        val overlayPermissionCallback = object : ResultsCallback {
            override fun onResult(success: Boolean, intent: Intent?) {
                // The result code and data are ignored; success is read again from the current
                // overlay state.
                callback.onResult(AndroidUtil.canDrawOverlay(activity), null)
            }
        }
        try {
            startActivityForResult(Intent(ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName)), overlayPermissionCallback)
        } catch (e: ActivityNotFoundException) {
            // With no overlay settings screen, a running listener service makes this return true
            // after invoking the callback with success. Otherwise the accessibility dialog is shown
            // and false is returned.
            if (!UserInteractionListenerService.isServiceRunning()) {
                showNavigateToAccessibilitySettingsDialog(overlayPermissionCallback)
                returnValue = false
            } else {
                callback.onResult(true, null)
            }
            return returnValue
        } catch (e: Exception) {
            // Other launch failures return false without calling the callback.
            return false
        }
        // Not granted yet; the outcome is delivered through the callback
        return false
    }

    @SuppressLint("QueryPermissionsNeeded") private fun showNavigateToAccessibilitySettingsDialog(
        callback: ResultsCallback
    ) {
        AlertDialog.Builder(activity)
            .setMessage("To enable this feature please turn on Accessibility settings / Interaction Listener Service")
            .setPositiveButton("Go to Settings") { dialog, which ->
                try {
                    val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    val resolveInfs = activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    if (isAccessibilitySettingsActivityExists(resolveInfs)) {
                        startActivityForResult(intent, callback)
                    } else {
                        throw ActivityNotFoundException("no activity to handle${Settings.ACTION_ACCESSIBILITY_SETTINGS}")
                    }

                } catch (e: Exception) {
                    startActivityForResult(Intent(Settings.ACTION_SETTINGS), callback)
                }
            }
            .show()
    }

    private fun isAccessibilitySettingsActivityExists(resolveInfs: List<ResolveInfo>): Boolean {
        // Only the first match is checked, and it must belong to the com.android.settings package.
        // Otherwise the exception below sends the user to general settings.
        return resolveInfs.isNotEmpty() && resolveInfs[0].activityInfo.applicationInfo.packageName == "com.android.settings"
    }

    fun destroy() {
        callbacks.clear()
    }

    private fun startActivityForResult(intent: Intent, callback: ResultsCallback) {
        // The same code is used as the map key and is passed to the activity.
        callbacks[++latestRequestCode] = callback
        activity.startActivityForResult(intent, latestRequestCode)
    }

    interface ResultsCallback {
        fun onResult(success: Boolean, data: Intent?)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = callbacks[requestCode]
        // Unknown request codes are ignored, whether they belong to other screens or arrive after
        // destroy.
        callback ?: return
        callback.onResult((resultCode == Activity.RESULT_OK), data)
    }
}
