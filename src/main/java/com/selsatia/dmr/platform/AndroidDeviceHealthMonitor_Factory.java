/*
 * Builds AndroidDeviceHealthMonitor objects from a Context supplied through a provider. create
 * stores the provider, and each get reads it once and passes the Context to newInstance.
 */
package com.selsatia.dmr.platform;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidDeviceHealthMonitor_Factory implements Factory<AndroidDeviceHealthMonitor> {
  private final Provider<Context> contextProvider;

  private AndroidDeviceHealthMonitor_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidDeviceHealthMonitor get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Returns a new factory on every call, unlike the no-argument factories here that hand back one
   * cached instance.
   */
  public static AndroidDeviceHealthMonitor_Factory create(Provider<Context> contextProvider) {
    return new AndroidDeviceHealthMonitor_Factory(contextProvider);
  }

  public static AndroidDeviceHealthMonitor newInstance(Context context) {
    return new AndroidDeviceHealthMonitor(context);
  }
}
