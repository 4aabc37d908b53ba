/*
 * Requests and checks the app's ability to start itself, counting it as granted when background
 * launch is allowed. The companion's verifier and canAutoStart give a static check, and each
 * instance shares the same label with its PermissionSettingsHelper. The callback form returns at
 * once if already allowed. Otherwise it runs the suspending overlay request on the main thread,
 * re-checks after a delay and warns if it is still not allowed.
 */
package com.evbetia.player.util.permissions

import android.content.ActivityNotFoundException
import android.content.Context
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.app.conf.runOnUiDelayed
import com.evbetia.player.util.ActivityInvoker
import com.evbetia.player.util.AndroidUtil
import com.evbetia.player.util.permissions.request.OverlayPermissionRequest
import com.evbetia.player.util.permissions.request.PermissionSettingsHelper
import com.evbetia.player.util.permissions.verifier.AppPermissionVerifiers
import com.evbetia.player.util.permissions.verifier.PermissionVerifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handle auto start permission
 */
class AutoStartPermissionHandler(
    private val context: Context,
    private val appContext: IAndroidAppContext,
    activityInvoker: ActivityInvoker,
) {
    companion object {
        /**
         * The verifier caption and every settings warning use this label.
         */
        const val featureLabel = "Auto start"
        /**
         * Check auto start permission state
         */
        @JvmStatic
        val verifier: PermissionVerifier = PermissionVerifier(
            featureCaption = featureLabel,
            getValue = { appContext ->
                appContext.sharedStore.isAutoStart()
            },
            hasPermission = { context ->
                canAutoStart(context)
            }
        )

        /**
         * No separate permission is queried; the result is only what background launch allows.
         */
        fun canAutoStart(context: Context) =
            AndroidUtil.canBackgroundLaunch(context)
    }

    private val settingsHelper = PermissionSettingsHelper(featureLabel, context, activityInvoker)

    /**
     * Can this app auto start?
     */
    fun canAutoStart(): Boolean {
        return canAutoStart(context)
    }

    /**
     * Request auto start permission
     */
    fun requestAutoStartPermission(callback: Function0<Void?>) {
        // check status
        if (canAutoStart()) { // granted - do nothing
            // The callback runs before returning, so callers are notified even when nothing is
            // requested.
            callback.invoke()
            return
        }

        // request permission
        CoroutineScope(Dispatchers.Main).launch {
            // A false result means no request was made, so the delayed re-check and its warning
            // are skipped.
            if (! requestAutoStartPermission()) {
                callback.invoke()
                return@launch
            }

            // wait for grant
            val result = appContext.runOnUiDelayed({ canAutoStart() }, AppPermissionVerifiers.verifyMaxDelayMs)
            if (!result) {
                settingsHelper.showNoGrantWarning()
            }
            callback.invoke()
        }
    }

    /**
     * Request auto start permission
     */
    suspend fun requestAutoStartPermission(): Boolean {
        val request = OverlayPermissionRequest(settingsHelper)

        try {
            return request.requestOverlayPermission()
        } catch (e: ActivityNotFoundException) {
            try {
                // On ActivityNotFoundException, the retry with true runs only if overlays are
                // supported; otherwise a warning is shown and false is returned.
                if (!AndroidUtil.isOverlaySupported(context)) {
                    settingsHelper.showWarning("feature is not supported on this device")
                    return false
                }

                // try again
                return request.requestOverlayPermission(true)
            } catch (t: Throwable) {
                // Errors from the retry are shown as warnings and not rethrown, so the method
                // falls through to false.
                settingsHelper.showWarning("unexpected settings error $t", t)
            }
        } catch (t: Throwable) {
            settingsHelper.showWarning("unexpected settings error $t", t)
        }

        // default
        return false
    }
}
