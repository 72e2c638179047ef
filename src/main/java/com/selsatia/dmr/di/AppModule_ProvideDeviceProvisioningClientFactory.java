/*
 * Assembles DeviceProvisioningClient from four parts: a DeviceIdentitySigner, a
 * ProvisioningTransportFactory, DeviceIdentityPersistence and ProvisioningRuntimeConfiguration.
 * get() draws each part from its provider in that order and hands them to AppModule.INSTANCE. The
 * persistence binding is built on LinkdDatabase, so creating this client also reaches the database
 * binding.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.core.identity.DeviceIdentityPersistence;
import com.selsatia.dmr.core.identity.DeviceIdentitySigner;
import com.selsatia.dmr.core.identity.DeviceProvisioningClient;
import com.selsatia.dmr.core.identity.ProvisioningRuntimeConfiguration;
import com.selsatia.dmr.core.identity.ProvisioningTransportFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideDeviceProvisioningClientFactory implements Factory<DeviceProvisioningClient> {
  private final Provider<DeviceIdentitySigner> signerProvider;

  private final Provider<ProvisioningTransportFactory> transportFactoryProvider;

  private final Provider<DeviceIdentityPersistence> persistenceProvider;

  /**
   * The configuration is resolved when get() runs, like the other parts. Its value is whatever the
   * binding yields at the moment the client is built.
   */
  private final Provider<ProvisioningRuntimeConfiguration> configurationProvider;

  private AppModule_ProvideDeviceProvisioningClientFactory(Provider<DeviceIdentitySigner> signerProvider,
      Provider<ProvisioningTransportFactory> transportFactoryProvider,
      Provider<DeviceIdentityPersistence> persistenceProvider,
      Provider<ProvisioningRuntimeConfiguration> configurationProvider) {
    this.signerProvider = signerProvider;
    this.transportFactoryProvider = transportFactoryProvider;
    this.persistenceProvider = persistenceProvider;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public DeviceProvisioningClient get() {
    // The order here must follow the module method's parameter order. The four types all differ,
    // so swapping two arguments would not compile.
    return provideDeviceProvisioningClient(signerProvider.get(), transportFactoryProvider.get(), persistenceProvider.get(), configurationProvider.get());
  }

  public static AppModule_ProvideDeviceProvisioningClientFactory create(
      Provider<DeviceIdentitySigner> signerProvider,
      Provider<ProvisioningTransportFactory> transportFactoryProvider,
      Provider<DeviceIdentityPersistence> persistenceProvider,
      Provider<ProvisioningRuntimeConfiguration> configurationProvider) {
    return new AppModule_ProvideDeviceProvisioningClientFactory(signerProvider, transportFactoryProvider, persistenceProvider, configurationProvider);
  }

  /**
   * Lets a caller that already holds all four parts build the client directly. A null return still
   * throws.
   */
  public static DeviceProvisioningClient provideDeviceProvisioningClient(
      DeviceIdentitySigner signer, ProvisioningTransportFactory transportFactory,
      DeviceIdentityPersistence persistence, ProvisioningRuntimeConfiguration configuration) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDeviceProvisioningClient(signer, transportFactory, persistence, configuration));
  }
}
