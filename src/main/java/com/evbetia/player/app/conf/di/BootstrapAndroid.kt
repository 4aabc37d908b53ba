/*
 * Supplies the Android-specific Koin bindings and the Device360 flag to the shared bootstrap base.
 * Each binding is a single, so Koin creates one instance on first request and reuses it
 * afterwards. Binding implementations under interface types lets other code depend on the
 * interfaces only.
 */
package com.evbetia.player.app.conf.di

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.evbetia.player.app.App
import com.evbetia.player.app.analytics.Crashlytics
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.devicemanagement.data.BuildDeviceModelProvider
import com.evbetia.player.app.devicemanagement.data.DeviceManagementActionDispatcher
import com.evbetia.player.app.devicemanagement.data.DeviceVolumeProviderImpl
import com.evbetia.player.app.event.camera.sony.ICameraServerController
import com.evbetia.player.app.service.devicemanagement.DeviceCommandDispatcher
import com.evbetia.player.app.service.devicemanagement.DeviceModelProvider
import com.evbetia.player.app.service.devicemanagement.DeviceVolumeProvider
import com.evbetia.player.app.services.webserver.CameraServerController
import com.evbetia.player.app.services.webserver.IEvbetiaWebServerServiceClient
import com.evbetia.player.app.services.webserver.EvbetiaWebServerServiceClient
import com.evbetia.player.app.upgrade.IUpgradeHelper
import com.evbetia.player.app.upgrade.UpgradeHelperFactory
import org.koin.dsl.module

class BootstrapAndroid(appContext: IAppContext) : BootstrapCommon(appContext) {

    /**
     * This is a getter, so each access builds a new module object instead of returning a cached
     * one.
     */
    override val platformModule get() = module {
        single<IEvbetiaWebServerServiceClient> { EvbetiaWebServerServiceClient() }

        single<ICameraServerController> { CameraServerController() }

        single<IUpgradeHelper> { UpgradeHelperFactory().getUpgradeHelper() }

        // get() resolves the constructor argument from the Koin graph by its type.
        single { Crashlytics(get()) }

        single<DeviceCommandDispatcher> { DeviceManagementActionDispatcher(App.getContext()) }

        single<DeviceModelProvider> { BuildDeviceModelProvider() }

        // App.getContext() is read when this singleton is first created, not when the module is
        // built.
        single<DeviceVolumeProvider> { DeviceVolumeProviderImpl(App.getContext(), get()) }
    }

    /**
     * This is read from Firebase Remote Config on every access, so it follows the latest activated
     * config, and a key with no value yields false.
     */
    override val isDevice360Enabled get() = FirebaseRemoteConfig.getInstance().getBoolean(IS_DEVICE360_ENABLED)
}

private const val IS_DEVICE360_ENABLED = "device360_enabled"
