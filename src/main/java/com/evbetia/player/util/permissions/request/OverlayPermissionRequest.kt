/*
 * Asks the user, in a confirmation dialog, to let the app draw over other apps, then opens the
 * matching system settings screen. The request method builds the settings intent, shows a message
 * naming the settings path for the running Android version plus an optional warning, and opens
 * settings only if the user confirms. It returns false when the user declines. An
 * ActivityNotFoundException from opening settings reaches the caller, who can retry with
 * topSetting set to true.
 */
package com.evbetia.player.util.permissions.request

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.core.text.HtmlCompat
import com.evbetia.player.R

/**
 * Helper class to request draw overlay screen access
 */
class OverlayPermissionRequest(private val settings: PermissionSettingsHelper) {
    @Throws(ActivityNotFoundException::class)
    suspend fun requestOverlayPermission(topSetting: Boolean = false, isRestrictedDevice: Boolean = false): Boolean {
        val intent = createOverlayIntent(topSetting)
        // Settings open only after the user confirms; a refusal returns false and leaves the
        // intent unused.
        return if (promptOverlayConfirmation(isRestrictedDevice)){
             settings.openSetting(intent)
             true
        }else{
            false
        }
    }

    /** Creates intent to access overlay permission */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun createOverlayIntent(topSetting: Boolean = false): Intent {
        return if(topSetting){
            settings.createTopSettingsIntent()
        } else {
            settings.createSettingsIntent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        }
    }

    /** Prompts user to confirm he wants to open overlay settings */
    private suspend fun promptOverlayConfirmation(showRestrictedDeviceWarning: Boolean = false): Boolean {
        val sdk = Build.VERSION.SDK_INT
        // The path text follows the SDK level, e.g. SDK 28 is at least O but below S, so it picks
        // the android_8 string.
        val pathResId = when {
            sdk < Build.VERSION_CODES.O -> R.string.enable_overlay_permission_path_android_6
            sdk < Build.VERSION_CODES.S -> R.string.enable_overlay_permission_path_android_8
            else -> R.string.enable_overlay_permission_path_android_12
        }
        val message = settings.context.getString(R.string.enable_overlay_permission_message,
            settings.featureName, settings.context.getString(pathResId), settings.appName)
        // The text is parsed as HTML, so the two <br> tags put a blank line between the message
        // and the warning.
        val text = if(showRestrictedDeviceWarning) message + "<br><br>" +
                settings.context.getString(R.string.enable_overlay_permission_warn_unsupported) else message
        val spanned = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
        return settings.showSettingsConfirmation(spanned)
    }
}
