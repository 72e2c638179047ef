/*
 * Exposes an EmmcCidOwnerTestBindingDigestProvider as the
 * OwnerTestCj1Arc4DeviceBindingDigestProvider type that the graph asks for. On each call, get()
 * resolves the EmmcCid provider from its stored Provider and passes it to the static method. That
 * method delegates to AppModule.INSTANCE and checks that the result is not null.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.EmmcCidOwnerTestBindingDigestProvider;
import com.selsatia.dmr.OwnerTestCj1Arc4DeviceBindingDigestProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideOwnerTestCj1Arc4DeviceBindingDigestProvider$app_publicBetaFactory implements Factory<OwnerTestCj1Arc4DeviceBindingDigestProvider> {
  /**
   * Holds the Provider, not the resolved object, so the EmmcCid instance is fetched only when
   * get() is called.
   */
  private final Provider<EmmcCidOwnerTestBindingDigestProvider> providerProvider;

  private AppModule_ProvideOwnerTestCj1Arc4DeviceBindingDigestProvider$app_publicBetaFactory(
      Provider<EmmcCidOwnerTestBindingDigestProvider> providerProvider) {
    this.providerProvider = providerProvider;
  }

  @Override
  public OwnerTestCj1Arc4DeviceBindingDigestProvider get() {
    return provideOwnerTestCj1Arc4DeviceBindingDigestProvider$app_publicBeta(providerProvider.get());
  }

  public static AppModule_ProvideOwnerTestCj1Arc4DeviceBindingDigestProvider$app_publicBetaFactory create(
      Provider<EmmcCidOwnerTestBindingDigestProvider> providerProvider) {
    return new AppModule_ProvideOwnerTestCj1Arc4DeviceBindingDigestProvider$app_publicBetaFactory(providerProvider);
  }

  public static OwnerTestCj1Arc4DeviceBindingDigestProvider provideOwnerTestCj1Arc4DeviceBindingDigestProvider$app_publicBeta(
      EmmcCidOwnerTestBindingDigestProvider provider) {
    // Static, so code that already holds the EmmcCid provider can reach the module method without
    // a factory; a null result throws NullPointerException here.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideOwnerTestCj1Arc4DeviceBindingDigestProvider$app_publicBeta(provider));
  }
}
