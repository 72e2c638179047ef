/*
 * Dagger factory for OwnerTestCj1Arc4ProfileStore, built from a profile persistence and a
 * PrivacyKeyStore. get() pulls one value from each provider, the persistence first and then the
 * key store. It passes both to newInstance(), which constructs a new store every time. Whether the
 * two dependencies are shared between stores depends on how their providers are bound.
 */
package com.selsatia.dmr;

import com.selsatia.dmr.core.security.PrivacyKeyStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OwnerTestCj1Arc4ProfileStore_Factory implements Factory<OwnerTestCj1Arc4ProfileStore> {
  private final Provider<OwnerTestCj1Arc4ProfilePersistence> persistenceProvider;

  private final Provider<PrivacyKeyStore> keyStoreProvider;

  private OwnerTestCj1Arc4ProfileStore_Factory(
      Provider<OwnerTestCj1Arc4ProfilePersistence> persistenceProvider,
      Provider<PrivacyKeyStore> keyStoreProvider) {
    this.persistenceProvider = persistenceProvider;
    this.keyStoreProvider = keyStoreProvider;
  }

  @Override
  public OwnerTestCj1Arc4ProfileStore get() {
    return newInstance(persistenceProvider.get(), keyStoreProvider.get());
  }

  public static OwnerTestCj1Arc4ProfileStore_Factory create(
      Provider<OwnerTestCj1Arc4ProfilePersistence> persistenceProvider,
      Provider<PrivacyKeyStore> keyStoreProvider) {
    return new OwnerTestCj1Arc4ProfileStore_Factory(persistenceProvider, keyStoreProvider);
  }

  public static OwnerTestCj1Arc4ProfileStore newInstance(
      OwnerTestCj1Arc4ProfilePersistence persistence, PrivacyKeyStore keyStore) {
    return new OwnerTestCj1Arc4ProfileStore(persistence, keyStore);
  }
}
