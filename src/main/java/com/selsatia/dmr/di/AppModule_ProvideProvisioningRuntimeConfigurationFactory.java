/*
 * Supplies the ProvisioningRuntimeConfiguration with no inputs by asking AppModule.INSTANCE for it
 * and rejecting a null result.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.core.identity.ProvisioningRuntimeConfiguration;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideProvisioningRuntimeConfigurationFactory implements Factory<ProvisioningRuntimeConfiguration> {
  @Override
  public ProvisioningRuntimeConfiguration get() {
    return provideProvisioningRuntimeConfiguration();
  }

  public static AppModule_ProvideProvisioningRuntimeConfigurationFactory create() {
    // Returns one shared, field-less factory, created the first time InstanceHolder is loaded.
    return InstanceHolder.INSTANCE;
  }

  public static ProvisioningRuntimeConfiguration provideProvisioningRuntimeConfiguration() {
    // checkNotNullFromProvides throws NullPointerException when the module returns null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideProvisioningRuntimeConfiguration());
  }

  private static final class InstanceHolder {
    static final AppModule_ProvideProvisioningRuntimeConfigurationFactory INSTANCE = new AppModule_ProvideProvisioningRuntimeConfigurationFactory();
  }
}
