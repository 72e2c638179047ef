/*
 * Dagger factory for OwnerTestCj1PrivacyLabStore, which needs an Android Context and a
 * PrivacyKeyStore. Each get() resolves both providers in that order and builds a new store through
 * newInstance(). The factory holds only the providers and never a store, so any sharing of stores
 * comes from scoping outside this class.
 */
package com.selsatia.dmr;

import android.content.Context;

import com.selsatia.dmr.core.security.PrivacyKeyStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OwnerTestCj1PrivacyLabStore_Factory implements Factory<OwnerTestCj1PrivacyLabStore> {
  private final Provider<Context> contextProvider;

  private final Provider<PrivacyKeyStore> keyStoreProvider;

  private OwnerTestCj1PrivacyLabStore_Factory(Provider<Context> contextProvider,
      Provider<PrivacyKeyStore> keyStoreProvider) {
    this.contextProvider = contextProvider;
    this.keyStoreProvider = keyStoreProvider;
  }

  @Override
  public OwnerTestCj1PrivacyLabStore get() {
    return newInstance(contextProvider.get(), keyStoreProvider.get());
  }

  public static OwnerTestCj1PrivacyLabStore_Factory create(Provider<Context> contextProvider,
      Provider<PrivacyKeyStore> keyStoreProvider) {
    return new OwnerTestCj1PrivacyLabStore_Factory(contextProvider, keyStoreProvider);
  }

  public static OwnerTestCj1PrivacyLabStore newInstance(Context context,
      PrivacyKeyStore keyStore) {
    return new OwnerTestCj1PrivacyLabStore(context, keyStore);
  }
}
