/*
 * Creates ShellRootCommandRunner with its no-argument constructor; the factory holds no state, so
 * create hands out one shared factory.
 */
package com.evbetia.player.app.devicemanagement.data;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ShellRootCommandRunner_Factory implements Factory<ShellRootCommandRunner> {
  @Override
  public ShellRootCommandRunner get() {
    return newInstance();
  }

  public static ShellRootCommandRunner_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ShellRootCommandRunner newInstance() {
    return new ShellRootCommandRunner();
  }

  // The holder class is loaded only on first access, and JVM class initialization ensures INSTANCE
  // is built once, even across threads.
  public static final class InstanceHolder {
    public static final ShellRootCommandRunner_Factory INSTANCE = new ShellRootCommandRunner_Factory();
  }
}
