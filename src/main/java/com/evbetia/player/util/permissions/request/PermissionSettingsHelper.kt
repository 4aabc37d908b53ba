/*
 * Builds the pieces of a permission request flow: confirmation dialogs that suspend until the user
 * answers, a settings screen that suspends until it returns a result, settings intents that fall
 * back when nothing resolves them, and warnings tagged with featureName. A caller gets an intent
 * from createSettingsIntent or createTopSettingsIntent and passes it to openSetting. The dialogs
 * and the intents share the same context.
 */
package com.evbetia.player.util.permissions.request

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.evbetia.player.R
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.log.MessageDisplay
import com.evbetia.player.util.ActivityInvoker
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * collection of utilities to build a permission requesting procedure
 */
class PermissionSettingsHelper(
    // shown as prefix of warnings
    val featureName: String,
    val context: Context,
    private val activityInvoker: ActivityInvoker
) {
    /**
     * The app name is read from resources only on the first access of appName, not at
     * construction.
     */
    private val _appName = lazy { context.getString(R.string.app_name) }
    val appName: String get() = _appName.value
    /**
     * Created at construction from the AndroidAppContext singleton, so that instance must be
     * available before this helper is built.
     */
    val display: MessageDisplay<Context> = AndroidAppContext.getInstance().createMessageDisplay(context, this)

    suspend fun showSettingsConfirmation(message: CharSequence) = showConfirmation(
        title = context.getString(R.string.permission_required),
        message = message,
        positiveLabel = context.getString(R.string.go_to_settings)
    )

    suspend fun showConfirmation(
        title: String,
        message: CharSequence,
        positiveLabel: String
    ) = suspendCoroutine<Boolean> { continuation ->
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setOnDismissListener {
                // The dismiss listener also fires after a button has resumed the continuation; the
                // second resume throws IllegalStateException, which is swallowed so the button's
                // answer stands, while a dismissal without a button yields false.
                try { continuation.resume(false) } catch (_: IllegalStateException) {} // already resumed by a button
            }
            .setNegativeButton(context.getString(R.string.not_now)) { _, _ ->
                continuation.resume(false)
            }
            .setPositiveButton(positiveLabel) { _, _ ->
                continuation.resume(true)
            }
            .show()
    }

    /**
     * Suspends until the invoker calls back with the result code; the request id comes from the
     * intent action, so action X gives "X_setting".
     */
    suspend fun openSetting(intent: Intent) = suspendCoroutine<Int?> { continuation ->
        activityInvoker.startActivityForResult(
            intent,
            requestId = "${intent.action}_setting"
        ) { resultCode: Int -> continuation.resume(resultCode) }
    }

    /**
     * Targets the top-level settings screen, without a package uri.
     */
    @Throws(ActivityNotFoundException::class)
    fun createTopSettingsIntent() = createSettingsIntent(android.provider.Settings.ACTION_SETTINGS, false)

    @Throws(ActivityNotFoundException::class)
    fun createSettingsIntent(activityAction: String, useUri: Boolean = true): Intent {
        try {
            // When useUri is true, the package uri points settings screens at this app.
            val intent = Intent(activityAction, if (useUri) Uri.parse("package:${context.packageName}") else null)
            val resolve = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (resolve.isEmpty()) throw ActivityNotFoundException("no activity to handle $activityAction")
            return intent
        } catch (e: ActivityNotFoundException) {
            // If no activity resolves the intent with the package uri, it retries once without the
            // uri; if that also fails, the exception reaches the caller.
            if (useUri) {
                // retry without the package uri
                return createSettingsIntent(activityAction, false)
            } else {
                throw e
            }
        }
    }

    /**
     * For example, featureName "Auto start" with showNoGrantWarning shows "Auto start: permissions
     * were not granted".
     */
    fun showWarning(message: String, t: Throwable? = null) = display.warn.show("$featureName: $message", t)

    fun showNoGrantWarning() = showWarning("permissions were not granted")
}
