package com.evbetia.player.util.permissions

import android.app.Activity
import android.content.Context
import android.util.Log
import com.evbetia.player.app.conf.IAndroidAppContext
import com.evbetia.player.util.ActivityInvoker
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manages the auto-start permission request for the application
 * (Display over other apps permission).
 */
@Singleton
open class AutoStartPermissionManager @Inject constructor(
    private val context: Context?,
    private val appContext: IAndroidAppContext?,
    private val activityInvoker: ActivityInvoker?
) {
    // Lazily initialized handler that will be used for permissions
    val autoStartHandler by lazy {
        // Null when any injected dependency is missing; callers must treat that as no handler.
        if (context != null && appContext != null && activityInvoker != null) {
            AutoStartPermissionHandler(context, appContext, activityInvoker)
        } else {
            null
        }
    }

    // State to track permission request result
    private val _permissionResult = MutableStateFlow<Boolean?>(null)
    open val permissionResult: StateFlow<Boolean?> = _permissionResult.asStateFlow()

    /**
     * Check if auto-start permission is granted
     */
    open fun hasAutoStartPermission(): Boolean {
        return autoStartHandler?.canAutoStart() ?: false
    }

    /**
     * Request auto-start permission and publish the result
     */
    open fun requestSystemAutoStartPermission() {
        if (autoStartHandler == null) {
            // If handler isn't available, consider it a success
            _permissionResult.value = true
            return
        }

        val hadPermission = hasAutoStartPermission()

        // Request permission
        requestPermissionInternal {
            // True if the permission is granted once the request completes, including an earlier
            // grant.
            _permissionResult.value = hasAutoStartPermission() || hadPermission
        }
    }

    fun requestPermissionInternal(callback: () -> Unit) {
        try {
            // Prefer the injected context as an Activity, else the activity held by the callback
            // router.
            val activity = context as? Activity ?:
                (activityInvoker as? ActivityInvoker.ActivityCallbackRouter)?.activity

            if (activity == null) {
                Log.e("AutoStartPermissionMan", "Cannot request permission: No activity context available")
                _permissionResult.value = false
                return
            }

            // Create a new handler associated with the activity
            val handler = AutoStartPermissionHandler(activity, appContext!!, activityInvoker!!)

            // Call the handler's method via reflection
            val function0 = object : Function0<Any?> {
                override fun invoke(): Any? {
                    callback()
                    return null
                }
            }

            // The suspend overload takes a Continuation at JVM level, so matching on Function0
            // selects the callback version.
            handler.javaClass.getMethod("requestAutoStartPermission", Function0::class.java)
                .invoke(handler, function0)
        } catch (e: Exception) {
            Log.e("AutoStartPermissionMan", "Error requesting permission", e)
            _permissionResult.value = false
        }
    }

    /**
     * Reset permission result state
     */
    open fun resetPermissionResult() {
        // Null means no request result has been published yet.
        _permissionResult.value = null
    }
}
