/*
 * Keeps one app-wide ActivityInvoker tied to a ComponentActivity, with result launchers registered
 * ahead of time for the overlay-permission and system-settings actions. initialize must run first,
 * otherwise getInstance throws. Each launcher's result goes to whichever ModernActivityInvoker
 * _instance holds when the result arrives. launchIntent returns false for an action that has no
 * launcher.
 */
package com.evbetia.player.app.onboarding

import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.evbetia.player.util.ActivityInvoker

object ActivityInvokerHolder {
    private var _activity: ComponentActivity? = null
    private var _instance: ModernActivityInvoker? = null
    private val preregisteredLaunchers = mutableMapOf<String, ActivityResultLauncher<Intent>>()
    
    fun initialize(activity: ComponentActivity) {
        _activity = activity
        // Launchers are registered here because registerForActivityResult is only allowed before
        // the activity reaches STARTED, so initialize has to be called from onCreate.
        preregisterLauncher(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        preregisterLauncher(activity, Settings.ACTION_SETTINGS)
        _instance = ModernActivityInvoker(activity, preregisteredLaunchers)
    }
    
    private fun preregisterLauncher(activity: ComponentActivity, action: String) {
        val launcher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            _instance?.handleActivityResult(action, result.resultCode, result.data)
        }
        preregisteredLaunchers[action] = launcher
    }
    
    fun getInstance(): ActivityInvoker {
        return _instance ?: throw IllegalStateException("ActivityInvoker not initialized")
    }
    
    fun getActivity(): ComponentActivity? {
        return _activity
    }
    
    fun launchIntent(action: String, intent: Intent): Boolean {
        val launcher = preregisteredLaunchers[action]
        return if (launcher != null) {
            launcher.launch(intent)
            true
        } else {
            false
        }
    }
}
