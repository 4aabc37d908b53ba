package com.evbetia.player.app.onboarding

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.util.ActivityInvoker

class ModernActivityInvoker(
    private val activity: ComponentActivity,
    private val preregisteredLaunchers: Map<String, ActivityResultLauncher<Intent>>
) : ActivityInvoker {
    
    private val pendingCallbacks = mutableMapOf<String, (String, Int, Intent?) -> Unit>()
    
    override fun startActivityForResult(
        intent: Intent,
        requestId: String,
        callback: (String, Int, Intent?) -> Unit
    ) {
        // Try to find matching preregistered launcher based on intent action
        val intentAction = intent.action
        if (intentAction != null) {
            // Callbacks are keyed by action, not requestId. A second request for the same action
            // replaces the first callback. The caller's requestId is passed on.
            pendingCallbacks[intentAction] = { _, resultCode, data -> callback(requestId, resultCode, data) }
        
            val usedLauncher = ActivityInvokerHolder.launchIntent(intentAction, intent)
            if (usedLauncher) {
                AppContext.logger().trace(this, "startActivityForResult using preregistered launcher: $intentAction")
                return
            }
        }
        AppContext.logger().trace(this, "startActivityForResult fallback path: $requestId")
        
        // The registry takes a launcher at any time, also after the activity has started; it is
        // unregistered once its result came. If launching fails, the catch falls back to a plain
        // start.
        try {
            // Fallback: create new launcher for non-preregistered intents
            lateinit var fallbackLauncher: ActivityResultLauncher<Intent>
            fallbackLauncher = activity.activityResultRegistry.register(
                requestId, ActivityResultContracts.StartActivityForResult()
            ) { result ->
                fallbackLauncher.unregister()
                callback(requestId, result.resultCode, result.data)
            }
            
            fallbackLauncher.launch(intent)
        } catch (e: Throwable) {
            AppContext.logger().error(this, "startActivityForResult has failed ${requestId}", e)
            
            // Try regular startActivity as fallback
            try {
                AppContext.logger().warn(this, "Falling back to startActivity without result")
                // No result comes back on this path, so the callback is never called if the start
                // succeeds.
                activity.startActivity(intent)
            } catch (fallbackException: Exception) {
                AppContext.logger().error(this, "startActivity also failed", fallbackException)
                // Report a cancelled result when nothing could be started
                callback(requestId, Activity.RESULT_CANCELED, null)
            }
        }
    }
    
    fun handleActivityResult(action: String, resultCode: Int, data: Intent?) {
        AppContext.logger().trace(this, "handleActivityResult for action: $action")
        
        // The callback passes on the caller's requestId. An action with no pending callback is
        // ignored.
        val callback = pendingCallbacks[action]
        if (callback != null) {
            callback(action, resultCode, data)
        }
        pendingCallbacks.remove(action)
    }
}
