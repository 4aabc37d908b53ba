/*
 * Supplies ExtManagerTclDsDeviceController instances through Dagger's Factory interface. On each
 * get() call it resolves a Context, a package name and a map of authority keys by package from its
 * three providers, in that order. It then passes them to the controller's constructor through
 * newInstance. create builds the factory from the providers, while newInstance lets a caller
 * construct the controller directly from values it has already resolved.
 */
package com.evbetia.player.app.devicemanagement.domain;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.util.Map;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class ExtManagerTclDsDeviceController_Factory implements Factory<ExtManagerTclDsDeviceController> {
    // Providers are held instead of values, so each get() resolves its dependencies at call time,
    // under whatever scope the providers themselves apply.
    private final Provider<Context> contextProvider;

    private final Provider<String> packageNameProvider;

    private final Provider<Map<String, String>> authorityKeysByPackageProvider;

    public ExtManagerTclDsDeviceController_Factory(Provider<Context> contextProvider, Provider<String> packageNameProvider, Provider<Map<String, String>> authorityKeysByPackageProvider) {
        this.contextProvider = contextProvider;
        this.packageNameProvider = packageNameProvider;
        this.authorityKeysByPackageProvider = authorityKeysByPackageProvider;
    }

    @Override
    public ExtManagerTclDsDeviceController get() {
        // newInstance always calls the constructor, so two get() calls yield two distinct
        // controller objects.
        return newInstance(contextProvider.get(), packageNameProvider.get(), authorityKeysByPackageProvider.get());
    }

    public static ExtManagerTclDsDeviceController_Factory create(Provider<Context> contextProvider,
            Provider<String> packageNameProvider,
            Provider<Map<String, String>> authorityKeysByPackageProvider) {
        return new ExtManagerTclDsDeviceController_Factory(contextProvider, packageNameProvider, authorityKeysByPackageProvider);
    }

    public static ExtManagerTclDsDeviceController newInstance(Context context, String packageName,
            Map<String, String> authorityKeysByPackage) {
        return new ExtManagerTclDsDeviceController(context, packageName, authorityKeysByPackage);
    }
}
