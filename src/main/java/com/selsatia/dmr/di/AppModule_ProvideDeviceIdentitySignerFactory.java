/*
 * Supplies DeviceIdentitySigner from a method on AppModule.INSTANCE that takes no arguments. The
 * signer depends on nothing injected, and one shared factory object from InstanceHolder serves
 * every create() call.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.core.identity.DeviceIdentitySigner;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideDeviceIdentitySignerFactory implements Factory<DeviceIdentitySigner> {
  @Override
  public DeviceIdentitySigner get() {
    return provideDeviceIdentitySigner();
  }

  public static AppModule_ProvideDeviceIdentitySignerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DeviceIdentitySigner provideDeviceIdentitySigner() {
    // Throws if the module yields null, instead of passing the null on.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDeviceIdentitySigner());
  }

  private static final class InstanceHolder {
    static final AppModule_ProvideDeviceIdentitySignerFactory INSTANCE = new AppModule_ProvideDeviceIdentitySignerFactory();
  }
}
