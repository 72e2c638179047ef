/*
 * Supplies a ProvisioningTransportFactory with no dependencies, delegating to AppModule.INSTANCE
 * and rejecting null.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.core.identity.ProvisioningTransportFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideProvisioningTransportFactoryFactory implements Factory<ProvisioningTransportFactory> {
  @Override
  public ProvisioningTransportFactory get() {
    return provideProvisioningTransportFactory();
  }

  public static AppModule_ProvideProvisioningTransportFactoryFactory create() {
    // The same factory object is returned on every call, because it holds no state.
    return InstanceHolder.INSTANCE;
  }

  public static ProvisioningTransportFactory provideProvisioningTransportFactory() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideProvisioningTransportFactory());
  }

  /**
   * The holder idiom builds INSTANCE lazily, and the JVM guarantees that the build happens once.
   */
  private static final class InstanceHolder {
    static final AppModule_ProvideProvisioningTransportFactoryFactory INSTANCE = new AppModule_ProvideProvisioningTransportFactoryFactory();
  }
}
