package com.evbetia.player.app.devicemanagement.di

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.media.AudioManager

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.devicemanagement.data.AmazonDeviceServiceConnector
import com.evbetia.player.app.devicemanagement.data.AmazonDeviceServiceConnectorImpl
import com.evbetia.player.app.devicemanagement.data.BuildDeviceModelProvider
import com.evbetia.player.app.devicemanagement.data.DeviceManagementRepositoryImpl
import com.evbetia.player.app.devicemanagement.data.RootCommandRunner
import com.evbetia.player.app.devicemanagement.data.ShellRootCommandRunner
import com.evbetia.player.app.devicemanagement.domain.AmazonDeviceUseCase
import com.evbetia.player.app.devicemanagement.domain.DeviceManagementHelper
import com.evbetia.player.app.devicemanagement.domain.ExtManagerTclDsDeviceController
import com.evbetia.player.app.devicemanagement.domain.GeniatechDeviceUseCase
import com.evbetia.player.app.devicemanagement.domain.MinixDeviceUseCase
import com.evbetia.player.app.devicemanagement.domain.PhilipsDeviceUseCase
import com.evbetia.player.app.devicemanagement.domain.QbicDeviceUseCase
import com.evbetia.player.app.devicemanagement.domain.SonyDeviceUseCase
import com.evbetia.player.app.devicemanagement.domain.TclDeviceUseCase
import com.evbetia.player.app.devicemanagement.domain.TclDsDeviceController
import com.evbetia.player.app.devicemanagement.domain.TclDsDeviceUseCase
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.device.IDeviceRepository
import com.evbetia.player.app.service.devicemanagement.DeviceManagementRepository
import com.evbetia.player.app.service.devicemanagement.DeviceModelProvider
import com.evbetia.player.model.retrofit.Api
import com.evbetia.player.model.retrofit.Retrofit
import com.evbetia.player.util.permissions.TclDsAutoStartProvider
import com.evbetia.player.util.permissions.TclDsBootApp
import com.evbetia.player.util.permissions.VendorAutoStartProvider

import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import dagger.multibindings.IntoSet

import javax.inject.Named
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

import org.koin.java.KoinJavaComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class DeviceManagementModule {

    /**
     * Anything injecting DeviceManagementRepository gets one shared DeviceManagementRepositoryImpl
     * for the whole app lifetime.
     */
    @Binds
    @Singleton
    abstract fun bindDeviceManagementRepository(
        impl: DeviceManagementRepositoryImpl,
    ): DeviceManagementRepository

    @Binds
    @Singleton
    abstract fun bindRootCommandRunner(
        impl: ShellRootCommandRunner,
    ): RootCommandRunner

    companion object {
        /**
         * Hands out the app-wide logger, so every class built by this module logs through the same
         * instance.
         */
        @Provides
        @Singleton
        fun provideDeviceManagementLogger(): ILogger = AppContext.logger()

        @Provides
        @Singleton
        fun provideDeviceManagementApi(): Api = Retrofit.apiInterface

        @Provides
        @Singleton
        fun provideDeviceModelProvider(): DeviceModelProvider = BuildDeviceModelProvider()

        /**
         * The repository is Koin's, bound by BootstrapCommon.loadDevice360Modules; it is looked up
         * when first injected.
         */
        @Provides
        @Singleton
        fun provideDeviceRepository(): IDeviceRepository = KoinJavaComponent.get(IDeviceRepository::class.java)

        /**
         * Unscoped and nullable. getSystemService may return null, so consumers must cope with a
         * missing policy manager, and the lookup repeats for each injection.
         */
        @Provides
        fun provideDevicePolicyManager(
            @ApplicationContext context: Context,
        ): DevicePolicyManager? = context.getSystemService(DevicePolicyManager::class.java)

        /**
         * Consumers must ask for this exact name. Changing the binding here, for example in tests,
         * moves all device-management IO work off Dispatchers.IO at once.
         */
        @Provides
        @Named("device_management_io")
        fun provideDeviceManagementIoDispatcher(): CoroutineDispatcher = Dispatchers.IO

        /**
         * Nullable for the same reason as the policy manager. Any use case that reads or changes
         * volume must handle null.
         */
        @Provides
        fun provideAudioManager(
            @ApplicationContext context: Context,
        ): AudioManager? = context.getSystemService(AudioManager::class.java)

        /**
         * Singleton, so the Amazon use case and any other injector of the connector share one
         * instance.
         */
        @Provides
        @Singleton
        fun provideAmazonDeviceServiceConnector(
            @ApplicationContext context: Context,
            logger: ILogger,
        ): AmazonDeviceServiceConnector = AmazonDeviceServiceConnectorImpl(context, logger)

        @Provides
        @Singleton
        fun provideMinixDeviceUseCase(
            @ApplicationContext context: Context,
            repository: DeviceManagementRepository,
            logger: ILogger,
            rootCommandRunner: RootCommandRunner,
            devicePolicyManager: DevicePolicyManager?,
            audioManager: AudioManager?,
            @Named("device_management_io") ioDispatcher: CoroutineDispatcher,
        ): MinixDeviceUseCase {
            return MinixDeviceUseCase(
                context = context,
                repository = repository,
                logger = logger,
                rootCommandRunner = rootCommandRunner,
                devicePolicyManager = devicePolicyManager,
                audioManager = audioManager,
                ioDispatcher = ioDispatcher,
            )
        }

        @Provides
        @Singleton
        fun provideAmazonDeviceUseCase(
            @ApplicationContext context: Context,
            serviceConnector: AmazonDeviceServiceConnector,
            logger: ILogger,
            @Named("device_management_io") ioDispatcher: CoroutineDispatcher,
        ): AmazonDeviceUseCase {
            return AmazonDeviceUseCase(
                context = context,
                serviceConnector = serviceConnector,
                logger = logger,
                ioDispatcher = ioDispatcher,
            )
        }

        /**
         * Sony, Philips and Qbic take no dependencies. They are still scoped, so the helper always
         * receives the same instances.
         */
        @Provides
        @Singleton
        fun provideSonyDeviceUseCase(): SonyDeviceUseCase = SonyDeviceUseCase()

        @Provides
        @Singleton
        fun providePhilipsDeviceUseCase(): PhilipsDeviceUseCase = PhilipsDeviceUseCase()

        @Provides
        @Singleton
        fun provideQbicDeviceUseCase(): QbicDeviceUseCase = QbicDeviceUseCase()

        /**
         * Same dependencies as the Minix use case, except that this one takes no repository.
         */
        @Provides
        @Singleton
        fun provideGeniatechDeviceUseCase(
            @ApplicationContext context: Context,
            logger: ILogger,
            rootCommandRunner: RootCommandRunner,
            devicePolicyManager: DevicePolicyManager?,
            audioManager: AudioManager?,
            @Named("device_management_io") ioDispatcher: CoroutineDispatcher,
        ): GeniatechDeviceUseCase {
            return GeniatechDeviceUseCase(
                context = context,
                logger = logger,
                rootCommandRunner = rootCommandRunner,
                devicePolicyManager = devicePolicyManager,
                audioManager = audioManager,
                ioDispatcher = ioDispatcher,
            )
        }

        /**
         * Needs only audio and the IO dispatcher, with no root runner or policy manager.
         */
        @Provides
        @Singleton
        fun provideTclDeviceUseCase(
            audioManager: AudioManager?,
            @Named("device_management_io") ioDispatcher: CoroutineDispatcher,
        ): TclDeviceUseCase = TclDeviceUseCase(audioManager = audioManager, ioDispatcher = ioDispatcher)

        /**
         * No TCL DS authority keys are configured, so the controller's authority check refuses.
         */
        @Provides
        @Singleton
        fun provideTclDsDeviceController(
            @ApplicationContext context: Context,
        ): TclDsDeviceController = ExtManagerTclDsDeviceController(
            context = context,
            packageName = context.packageName,
            authorityKeysByPackage = emptyMap(),
        )

        @Provides
        @Singleton
        fun provideTclDsDeviceUseCase(
            controller: TclDsDeviceController,
            audioManager: AudioManager?,
            logger: ILogger,
            @Named("device_management_io") ioDispatcher: CoroutineDispatcher,
        ): TclDsDeviceUseCase = TclDsDeviceUseCase(
            controller = controller,
            audioManager = audioManager,
            logger = logger,
            ioDispatcher = ioDispatcher,
        )

        @Provides
        @Singleton
        fun provideTclDsBootApp(
            @ApplicationContext context: Context,
            controller: TclDsDeviceController,
        ): TclDsBootApp = TclDsBootApp(packageName = context.packageName, controller = controller)

        @Provides
        @Singleton
        @IntoSet
        fun provideTclDsAutoStartProvider(
            provider: TclDsAutoStartProvider,
        ): VendorAutoStartProvider = provider

        /**
         * No Provider or Lazy is used here, so every model's use case is constructed when the
         * helper is first requested. This happens even though a given command uses only one of
         * them.
         */
        @Provides
        @Singleton
        fun provideDeviceManagementHelper(
            minixDeviceUseCase: MinixDeviceUseCase,
            amazonDeviceUseCase: AmazonDeviceUseCase,
            sonyDeviceUseCase: SonyDeviceUseCase,
            philipsDeviceUseCase: PhilipsDeviceUseCase,
            qbicDeviceUseCase: QbicDeviceUseCase,
            geniatechDeviceUseCase: GeniatechDeviceUseCase,
            tclDeviceUseCase: TclDeviceUseCase,
            tclDsDeviceUseCase: TclDsDeviceUseCase,
        ): DeviceManagementHelper {
            return DeviceManagementHelper(
                minixDeviceUseCase = minixDeviceUseCase,
                amazonDeviceUseCase = amazonDeviceUseCase,
                sonyDeviceUseCase = sonyDeviceUseCase,
                philipsDeviceUseCase = philipsDeviceUseCase,
                qbicDeviceUseCase = qbicDeviceUseCase,
                geniatechDeviceUseCase = geniatechDeviceUseCase,
                tclDeviceUseCase = tclDeviceUseCase,
                tclDsDeviceUseCase = tclDsDeviceUseCase,
            )
        }
    }
}
