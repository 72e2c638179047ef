/*
 * Supplies a SignedConfigurationVerifier built with a SignedConfigurationReplayStore, the type
 * that the replay store factory in this package produces from the LinkdDatabase. On every call,
 * get() resolves the replay store through its Provider, then asks AppModule.INSTANCE for the
 * verifier and rejects null.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.core.identity.SignedConfigurationReplayStore;
import com.selsatia.dmr.core.identity.SignedConfigurationVerifier;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideSignedConfigurationVerifierFactory implements Factory<SignedConfigurationVerifier> {
  /**
   * The replay store is resolved lazily, when get() is called, not when the factory is created.
   */
  private final Provider<SignedConfigurationReplayStore> replayStoreProvider;

  private AppModule_ProvideSignedConfigurationVerifierFactory(
      Provider<SignedConfigurationReplayStore> replayStoreProvider) {
    this.replayStoreProvider = replayStoreProvider;
  }

  @Override
  public SignedConfigurationVerifier get() {
    return provideSignedConfigurationVerifier(replayStoreProvider.get());
  }

  public static AppModule_ProvideSignedConfigurationVerifierFactory create(
      Provider<SignedConfigurationReplayStore> replayStoreProvider) {
    return new AppModule_ProvideSignedConfigurationVerifierFactory(replayStoreProvider);
  }

  public static SignedConfigurationVerifier provideSignedConfigurationVerifier(
      SignedConfigurationReplayStore replayStore) {
    // A null verifier from the module causes NullPointerException here.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSignedConfigurationVerifier(replayStore));
  }
}
