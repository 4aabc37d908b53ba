/*
 * Decides whether this app is the device's boot app by comparing the package the controller
 * reports with its own package name, and asks the controller to make it the boot app. An instance
 * comes either from injection or from create, which fetches the controller from the Hilt singleton
 * graph for code that cannot be injected.
 */
package com.evbetia.player.util.permissions

import android.content.Context
import com.evbetia.player.app.devicemanagement.domain.TclDsDeviceController
import dagger.hilt.android.EntryPointAccessors
import javax.inject.Inject

/**
 * Checks and sets this app as the TCL DS boot app through the device controller.
 */
class TclDsBootApp @Inject constructor(
    private val packageName: String,
    private val controller: TclDsDeviceController,
) {

    fun canAutoStart(): Boolean {
        val result = controller.getBootApp()
        // A failed lookup and a null package both count as not set to auto-start.
        val bootApp = result.getOrNull() ?: return false
        return bootApp == packageName
    }

    fun requestAutoStart(): Boolean {
        // Only the success of the Result is reported; any error detail is dropped.
        return controller.setBootApp().isSuccess
    }

    companion object {
        fun create(context: Context): TclDsBootApp {
            // Using the application context keeps the entry point and package name tied to the
            // app, whatever context is passed in.
            val appContext = context.applicationContext!!
            val entryPoint = EntryPointAccessors.fromApplication(
                appContext,
                TclDsBootAppEntryPoint::class.java,
            )
            return TclDsBootApp(
                packageName = appContext.packageName,
                controller = entryPoint.tclDsDeviceController(),
            )
        }
    }
}
