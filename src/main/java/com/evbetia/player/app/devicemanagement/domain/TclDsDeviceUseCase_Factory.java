/*
 * Supplies TclDsDeviceUseCase instances through Dagger's Factory interface. On each get() call it
 * resolves a TclDsDeviceController, an AudioManager, an ILogger and a CoroutineDispatcher from
 * four providers and hands them to the use case constructor in that order. The QualifierMetadata
 * annotation records javax.inject.Named as a qualifier used by these dependencies. create wraps
 * the providers, while newInstance builds the use case from values a caller has already resolved.
 */
package com.evbetia.player.app.devicemanagement.domain;

import android.media.AudioManager;

import com.evbetia.player.app.log.ILogger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

@ScopeMetadata
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class TclDsDeviceUseCase_Factory implements Factory<TclDsDeviceUseCase> {
    // The provider is typed to TclDsDeviceController, so whichever binding supplies that type
    // decides the implementation the use case receives; no concrete controller is chosen here.
    private final Provider<TclDsDeviceController> controllerProvider;

    private final Provider<AudioManager> audioManagerProvider;

    private final Provider<ILogger> loggerProvider;

    private final Provider<CoroutineDispatcher> ioDispatcherProvider;

    public TclDsDeviceUseCase_Factory(Provider<TclDsDeviceController> controllerProvider,
            Provider<AudioManager> audioManagerProvider, Provider<ILogger> loggerProvider,
            Provider<CoroutineDispatcher> ioDispatcherProvider) {
        this.controllerProvider = controllerProvider;
        this.audioManagerProvider = audioManagerProvider;
        this.loggerProvider = loggerProvider;
        this.ioDispatcherProvider = ioDispatcherProvider;
    }

    @Override
    public TclDsDeviceUseCase get() {
        // Argument order must match the use case constructor: controller, audio manager, logger,
        // then dispatcher. Each call resolves fresh values from the providers and constructs a new
        // use case.
        return newInstance(controllerProvider.get(), audioManagerProvider.get(), loggerProvider.get(), ioDispatcherProvider.get());
    }

    public static TclDsDeviceUseCase_Factory create(Provider<TclDsDeviceController> controllerProvider,
            Provider<AudioManager> audioManagerProvider, Provider<ILogger> loggerProvider,
            Provider<CoroutineDispatcher> ioDispatcherProvider) {
        return new TclDsDeviceUseCase_Factory(controllerProvider, audioManagerProvider, loggerProvider, ioDispatcherProvider);
    }

    // Bypasses the providers entirely, so a caller passing its own controller or dispatcher here
    // gets a use case wired to exactly those objects.
    public static TclDsDeviceUseCase newInstance(TclDsDeviceController controller,
            AudioManager audioManager, ILogger logger, CoroutineDispatcher ioDispatcher) {
        return new TclDsDeviceUseCase(controller, audioManager, logger, ioDispatcher);
    }
}
