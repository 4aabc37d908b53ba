/*
 * Builds the Koin dependency graph from three modules: the shared singletons, a module that
 * subclasses supply for their platform, and a fallback device pulling service. initKoin has to run
 * first, because loadDevice360Modules adds to the context that startKoin creates. Subclasses
 * adjust the graph by overriding platformModule and isDevice360Enabled, which is read only when
 * loadDevice360Modules runs.
 */
package com.evbetia.player.app.conf.di

import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.event.EventsHandler
import com.evbetia.player.app.event.camera.sony.ICameraServerController
import com.evbetia.player.app.event.camera.sony.ISonyCameraManager
import com.evbetia.player.app.event.camera.sony.SonyCameraController
import com.evbetia.player.app.event.camera.sony.SonyCameraManager
import com.evbetia.player.app.log.Log
import com.evbetia.player.app.service.content.SelectedScreenService
import com.evbetia.player.app.service.device.DeviceLocalStorage
import com.evbetia.player.app.service.device.DevicePullingService
import com.evbetia.player.app.service.device.DeviceRepository
import com.evbetia.player.app.service.device.IDeviceLocalStorage
import com.evbetia.player.app.service.device.IDevicePullingService
import com.evbetia.player.app.service.device.IDeviceRepository
import com.evbetia.player.app.service.device.VoidDeviceService
import com.evbetia.player.app.service.devicemanagement.DeviceCommandDispatcher
import com.evbetia.player.app.service.devicemanagement.DeviceModelProvider
import com.evbetia.player.app.service.devicemanagement.DeviceVolumeProvider
import com.evbetia.player.app.service.user.UserService
import com.evbetia.player.model.item.schedule.ITimerProvider
import com.evbetia.player.model.item.schedule.PlayScheduleDaysConverter
import com.evbetia.player.model.item.schedule.PlayScheduleValidator
import com.evbetia.player.model.item.schedule.TimerProvider
import com.evbetia.player.model.retrofit.Api
import com.evbetia.player.model.retrofit.Retrofit
import com.evbetia.player.util.StringDateUtil
import com.evbetia.player.util.time.CalendarLocalTimeProvider
import com.evbetia.player.util.time.LocalTimeProvider
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.dsl.module

open class BootstrapCommon(appContext: IAppContext) {

    /**
     * Binds IDevicePullingService from startup, so anything that depends on it can still be
     * resolved when the Device360 modules are never loaded.
     */
    private val voidDeviceServiceModule = module {
        single<IDevicePullingService> {
            VoidDeviceService()
        }
    }

    /**
     * Koin creates single definitions lazily on first lookup, so none of these objects exists
     * until something asks for it; appContext is the instance passed to the constructor.
     */
    val commonLib = module {
        single<Api> { Retrofit.apiInterface }

        single<IAppContext> { appContext }
        single { Log }
        single { UserService(get()) }

        single { EventsHandler() }

        single { SelectedScreenService() }

        single { SonyCameraController() }
        // Each get() resolves the constructor argument by its type, so those types must be bound
        // in this module or in platformModule, or the lookup fails.
        single<ISonyCameraManager> { SonyCameraManager(get(), get(), get()) }

        single { StringDateUtil() }
        single { PlayScheduleValidator() }
        single { PlayScheduleDaysConverter() }
        single<ITimerProvider> { TimerProvider() }

        single<LocalTimeProvider> { CalendarLocalTimeProvider() }
    }

    fun initKoin() {
        startKoin {
            // Duplicate definitions must be allowed because loadDevice360Modules binds
            // IDevicePullingService a second time.
            allowOverride(true)
            modules(
                commonLib,
                platformModule,
                voidDeviceServiceModule
            )
        }
    }

    fun loadDevice360Modules() {
        // Device360 off: the no-op device service stays
        if (!isDevice360Enabled) return
        // Replace the no-op device service with the real device modules: loading overrides its binding, so that
        // a lookup meanwhile still finds one (an unload first would leave none until the load)
        val newModules = module {
            if (isDevice360Enabled) {
                single<IDeviceLocalStorage> { DeviceLocalStorage(get(), get()) }
                // getOrNull() yields null instead of failing when its type has no binding, so the
                // repository is built even if no module provides that dependency.
                single<IDeviceRepository> { DeviceRepository(get(), get(), get(), getOrNull()) }
                single<IDevicePullingService> {
                    // Two of the three dependencies are optional in the same way and are passed as
                    // null when unbound.
                    DevicePullingService(
                        get(),
                        getOrNull(),
                        getOrNull()
                    )
                }
            }
        }
        loadKoinModules(newModules)
    }

    /**
     * The default is an empty module; the getter builds a new Module on each access.
     */
    open val platformModule: Module
        get() = module {

        }

    /**
     * When this is false, as it is by default, loadDevice360Modules returns at once.
     */
    open val isDevice360Enabled: Boolean
        get() = false
}
