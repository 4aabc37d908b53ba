/*
 * Dagger factory that builds AutoStartPermissionManager from three providers. get pulls a value
 * from each provider at call time and passes them to newInstance, which calls the constructor in
 * the order context, app context, activity invoker; create only wraps the providers. The factory
 * keeps no instance itself: the singleton scope is only recorded in the metadata annotation, so
 * keeping a single manager is left to the component that uses this factory.
 */
package com.evbetia.player.util.permissions;

import android.content.Context;

import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.util.ActivityInvoker;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AutoStartPermissionManager_Factory implements Factory<AutoStartPermissionManager> {
  public final Provider<Context> contextProvider;

  public final Provider<IAndroidAppContext> appContextProvider;

  public final Provider<ActivityInvoker> activityInvokerProvider;

  public AutoStartPermissionManager_Factory(Provider<Context> contextProvider,
      Provider<IAndroidAppContext> appContextProvider,
      Provider<ActivityInvoker> activityInvokerProvider) {
    this.contextProvider = contextProvider;
    this.appContextProvider = appContextProvider;
    this.activityInvokerProvider = activityInvokerProvider;
  }

  /**
   * Each call resolves all three providers again and builds a new manager, so two calls give two
   * managers unless the caller caches the result.
   */
  @Override
  public AutoStartPermissionManager get() {
    return newInstance(contextProvider.get(), appContextProvider.get(), activityInvokerProvider.get());
  }

  public static AutoStartPermissionManager_Factory create(Provider<Context> contextProvider,
      Provider<IAndroidAppContext> appContextProvider,
      Provider<ActivityInvoker> activityInvokerProvider) {
    return new AutoStartPermissionManager_Factory(contextProvider, appContextProvider, activityInvokerProvider);
  }

  public static AutoStartPermissionManager newInstance(Context context,
      IAndroidAppContext appContext, ActivityInvoker activityInvoker) {
    return new AutoStartPermissionManager(context, appContext, activityInvoker);
  }
}
