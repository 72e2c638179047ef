/*
 * Builds Cj1DirectUartTransport for Dagger. It fetches an
 * OwnerTestCj1Arc4DeviceBindingDigestProvider and hands it to the module method on
 * AppModule.INSTANCE. The digest provider is resolved before the transport is made, so a failure
 * while building it surfaces from get() here.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.OwnerTestCj1Arc4DeviceBindingDigestProvider;
import com.selsatia.dmr.radio.cj1.Cj1DirectUartTransport;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideCj1DirectUartTransport$app_publicBetaFactory implements Factory<Cj1DirectUartTransport> {
  /**
   * The provider is stored rather than its value, so the dependency is looked up on each get()
   * call and not when the factory is created.
   */
  private final Provider<OwnerTestCj1Arc4DeviceBindingDigestProvider> deviceBindingDigestProvider;

  private AppModule_ProvideCj1DirectUartTransport$app_publicBetaFactory(
      Provider<OwnerTestCj1Arc4DeviceBindingDigestProvider> deviceBindingDigestProvider) {
    this.deviceBindingDigestProvider = deviceBindingDigestProvider;
  }

  @Override
  public Cj1DirectUartTransport get() {
    return provideCj1DirectUartTransport$app_publicBeta(deviceBindingDigestProvider.get());
  }

  public static AppModule_ProvideCj1DirectUartTransport$app_publicBetaFactory create(
      Provider<OwnerTestCj1Arc4DeviceBindingDigestProvider> deviceBindingDigestProvider) {
    return new AppModule_ProvideCj1DirectUartTransport$app_publicBetaFactory(deviceBindingDigestProvider);
  }

  public static Cj1DirectUartTransport provideCj1DirectUartTransport$app_publicBeta(
      OwnerTestCj1Arc4DeviceBindingDigestProvider deviceBindingDigestProvider) {
    // This static entry point lets a caller that already holds the dependency skip the provider.
    // The null check on the result still applies.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCj1DirectUartTransport$app_publicBeta(deviceBindingDigestProvider));
  }
}
