/*
 * Checks and requests the device permission that lets the app restart itself after inactivity. The
 * static verifier pairs the stored start-on-inactivity setting with a live check of that ability.
 * The instance flow calls back at once if the ability is already there. Otherwise it starts a
 * main-thread coroutine that asks for overlay permission, tries fallback requests, then polls
 * until the grant shows up or a time limit runs out.
 */
package com.evbetia.player.util.permissions

import android.content.ActivityNotFoundException
import android.content.Context

import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.conf.waitOnUiUntil
import com.evbetia.player.util.ActivityInvoker
import com.evbetia.player.util.AndroidUtil
import com.evbetia.player.util.permissions.request.AccessibilityPermissionRequest
import com.evbetia.player.util.permissions.request.OverlayPermissionRequest
import com.evbetia.player.util.permissions.request.PermissionSettingsHelper
import com.evbetia.player.util.permissions.verifier.AppPermissionVerifiers
import com.evbetia.player.util.permissions.verifier.PermissionVerifier

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlin.jvm.JvmStatic

class RestartOnInactivityPermissionHandler(
    private val context: Context,
    private val appContext: IAndroidAppContext,
    activityInvoker: ActivityInvoker
) {
    private val settingsHelper = PermissionSettingsHelper(featureLabel, context, activityInvoker)

    companion object {
        @JvmStatic
        val verifier = PermissionVerifier(featureLabel, { appContext: IAppContext -> appContext.sharedStore.isStartOnInactivity },
            { context: Context -> canRestartOnInactivity(context) })

        private fun canRestartOnInactivity(context: Context): Boolean {
            return AndroidUtil.canRestartOnInactivity(context)
        }

        const val featureLabel = "Restart on Inactivity"
    }

    fun canRestartOnInactivity(): Boolean {
        return canRestartOnInactivity(context)
    }

    fun requestRestartOnInactivityPermission(callback: () -> Unit) {
        if (canRestartOnInactivity()) {
            callback()
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            val isSuccess = requestRestartOnInactivityPermission()
            // A failed or refused request skips both the polling and the warning, but the callback
            // still runs.
            if (!isSuccess) {
                callback()
                return@launch
            }
            // The grant can take effect after the settings screen returns, so the check repeats
            // until it is true or verifyMaxDelayMs passes; a false result means the warning is
            // shown.
            val canStartBackground = appContext.waitOnUiUntil( {
                canRestartOnInactivity()
            }, AppPermissionVerifiers.verifyMaxDelayMs )
            if (!canStartBackground) {
                settingsHelper.showNoGrantWarning()
            }
            callback()
        }
    }

    private suspend fun requestRestartOnInactivityPermission(): Boolean {
        val requester = OverlayPermissionRequest(settingsHelper)
        try {
            // ActivityNotFoundException falls through to the alternatives below, while any other
            // error shows a warning and ends the request with false.
            return requester.requestOverlayPermission()
        } catch (t: ActivityNotFoundException) {
            // it's okay, will try other options
        } catch (t: Throwable) {
            settingsHelper.showWarning("unexpected settings error " + t, t)
            return false
        }

        // above approach didn't work, try other options now
        try {
            if (AndroidUtil.isOverlaySupported(context)) {
                return requester.requestOverlayPermission(true)
            }

            // Without background launch on an old Android TV there is no fallback, so the user is
            // warned and the result is false.
            if (!isAccessibilityAsFallback()) {
                settingsHelper.display.warn
                        .show("feature is not supported on this device")
                return false
            }

            // accessibility is the fallback to overlay on old Android TVs
            return if (AccessibilityPermissionRequest.isSupported(context)) {
                val accessibilityRequester = AccessibilityPermissionRequest(settingsHelper)
                accessibilityRequester.requestAccessibilityPermission()
            } else {
                requester.requestOverlayPermission(true, true)
            }
        } catch (t: Throwable) {
            // An error in any fallback shows a warning, and the method then returns false.
            settingsHelper.showWarning("unexpected settings error " + t, t)
        }
        return false
    }

    private fun isAccessibilityAsFallback(): Boolean {
        return AndroidUtil.canBackgroundLaunch(context) && AndroidUtil.isOldAndroidTv(context)
    }
}
