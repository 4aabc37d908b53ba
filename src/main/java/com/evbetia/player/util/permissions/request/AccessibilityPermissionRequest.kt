package com.evbetia.player.util.permissions.request

import android.content.ActivityNotFoundException
import android.content.Context
import android.provider.Settings
import com.evbetia.player.R
import com.evbetia.player.app.services.restore.UserInteractionListenerService
import com.evbetia.player.util.AndroidUtil

/** Helper class to request [AccessibilityService] access */
class AccessibilityPermissionRequest(private val settings: PermissionSettingsHelper) {
    companion object {
        /** Returns `true` if accessibility service is supported for given [context] */
        @JvmStatic
        fun isSupported(context: Context): Boolean =
                AndroidUtil.isServiceDeclared(context, UserInteractionListenerService::class.java)
    }

    private val context = settings.context

    /** Instructs user to enable [UserInteractionListenerService] in accessibility settings */
    suspend fun requestAccessibilityPermission(): Boolean {
        // Two dialogs must both be accepted. Declining either one returns false before any
        // settings screen opens.
        if (!promptAccessibilityConfirmation()) return false

        // Some devices lack the accessibility settings screen. The top-level fallback can still
        // throw ActivityNotFoundException to the caller.
        return try {
            openAccessibilitySetting()
        } catch (_: ActivityNotFoundException) {
            // If accessibility setting is not found we'll try top-level settings
            openAccessibilitySetting(true)
        }
    }

    /**
     * Thrown when no activity handles the intent.
     */
    @Throws(ActivityNotFoundException::class)
    private suspend fun openAccessibilitySetting(topSetting: Boolean = false): Boolean {
        val intent = if (topSetting) settings.createTopSettingsIntent() else
            settings.createSettingsIntent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        settings.openSetting(intent)
        // True means the screen was opened, not that the service was enabled.
        return true
    }

    /** Prompts user to confirm intent to open accessibility settings */
    private suspend fun promptAccessibilityConfirmation(): Boolean {
        // Consent is asked first. The confirmation naming the service is shown only after the user
        // agrees.
        if (!promptAccessibilityConsent()) return false
        val title = context.getString(
            R.string.enable_accessibility_service_message,
            settings.featureName,
            context.getString(R.string.user_interaction_listener_service),
        )
        return settings.showSettingsConfirmation(title)
    }

    /** Prompts user to consent accessibility settings access */
    private suspend fun promptAccessibilityConsent(): Boolean {
        val context = settings.context
        val title = context.getString(R.string.accessibility_consent)
        val message = context.getString(
            R.string.accessibility_consent_message_restart,
            context.getString(R.string.app_name),
        )
        val label = context.getString(R.string.agree)
        return settings.showConfirmation(title, message, label)
    }
}
