/*
 * Supplies a SignedConfigurationReplayStore built over the LinkdDatabase. This is the same store
 * type that the verifier factory in this package takes as its input. On each call, get() resolves
 * the database and passes it to the static method, which asks AppModule.INSTANCE for the store and
 * rejects null.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.core.database.LinkdDatabase;
import com.selsatia.dmr.core.identity.SignedConfigurationReplayStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideSignedConfigurationReplayStoreFactory implements Factory<SignedConfigurationReplayStore> {
  /**
   * Kept as a Provider, so the database is resolved only inside get().
   */
  private final Provider<LinkdDatabase> databaseProvider;

  private AppModule_ProvideSignedConfigurationReplayStoreFactory(
      Provider<LinkdDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public SignedConfigurationReplayStore get() {
    return provideSignedConfigurationReplayStore(databaseProvider.get());
  }

  public static AppModule_ProvideSignedConfigurationReplayStoreFactory create(
      Provider<LinkdDatabase> databaseProvider) {
    return new AppModule_ProvideSignedConfigurationReplayStoreFactory(databaseProvider);
  }

  public static SignedConfigurationReplayStore provideSignedConfigurationReplayStore(
      LinkdDatabase database) {
    // A null store from the module causes a NullPointerException here.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSignedConfigurationReplayStore(database));
  }
}
