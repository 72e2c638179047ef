/*
 * Builds Arc4PrivacyProfileStore objects from two providers, one for Arc4PrivacyProfilePersistence
 * and one for PrivacyKeyStore. create(...) wraps the providers. get() resolves both and passes
 * them to newInstance(...), which calls the constructor and gives a new store on every call.
 */
package com.selsatia.dmr;

import com.selsatia.dmr.core.security.PrivacyKeyStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class Arc4PrivacyProfileStore_Factory implements Factory<Arc4PrivacyProfileStore> {
  private final Provider<Arc4PrivacyProfilePersistence> persistenceProvider;

  private final Provider<PrivacyKeyStore> keyStoreProvider;

  private Arc4PrivacyProfileStore_Factory(
      Provider<Arc4PrivacyProfilePersistence> persistenceProvider,
      Provider<PrivacyKeyStore> keyStoreProvider) {
    this.persistenceProvider = persistenceProvider;
    this.keyStoreProvider = keyStoreProvider;
  }

  @Override
  public Arc4PrivacyProfileStore get() {
    // Java's left-to-right evaluation asks persistenceProvider before keyStoreProvider. If the
    // persistence provider throws, the key store is never fetched.
    return newInstance(persistenceProvider.get(), keyStoreProvider.get());
  }

  public static Arc4PrivacyProfileStore_Factory create(
      Provider<Arc4PrivacyProfilePersistence> persistenceProvider,
      Provider<PrivacyKeyStore> keyStoreProvider) {
    return new Arc4PrivacyProfileStore_Factory(persistenceProvider, keyStoreProvider);
  }

  public static Arc4PrivacyProfileStore newInstance(Arc4PrivacyProfilePersistence persistence,
      PrivacyKeyStore keyStore) {
    return new Arc4PrivacyProfileStore(persistence, keyStore);
  }
}
