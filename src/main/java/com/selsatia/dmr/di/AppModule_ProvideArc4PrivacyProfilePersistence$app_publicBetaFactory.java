/*
 * Supplies Arc4PrivacyProfilePersistence to Dagger. It takes a RoomArc4PrivacyProfilePersistence
 * from its provider and passes it through AppModule.INSTANCE. Code that asks for the interface
 * receives whatever that module method returns, after a null check.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.Arc4PrivacyProfilePersistence;
import com.selsatia.dmr.RoomArc4PrivacyProfilePersistence;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideArc4PrivacyProfilePersistence$app_publicBetaFactory implements Factory<Arc4PrivacyProfilePersistence> {
  /**
   * Read again on every get(). If one persistence instance is reused, that comes from how this
   * provider is bound, not from this factory.
   */
  private final Provider<RoomArc4PrivacyProfilePersistence> persistenceProvider;

  private AppModule_ProvideArc4PrivacyProfilePersistence$app_publicBetaFactory(
      Provider<RoomArc4PrivacyProfilePersistence> persistenceProvider) {
    this.persistenceProvider = persistenceProvider;
  }

  @Override
  public Arc4PrivacyProfilePersistence get() {
    return provideArc4PrivacyProfilePersistence$app_publicBeta(persistenceProvider.get());
  }

  public static AppModule_ProvideArc4PrivacyProfilePersistence$app_publicBetaFactory create(
      Provider<RoomArc4PrivacyProfilePersistence> persistenceProvider) {
    return new AppModule_ProvideArc4PrivacyProfilePersistence$app_publicBetaFactory(persistenceProvider);
  }

  public static Arc4PrivacyProfilePersistence provideArc4PrivacyProfilePersistence$app_publicBeta(
      RoomArc4PrivacyProfilePersistence persistence) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideArc4PrivacyProfilePersistence$app_publicBeta(persistence));
  }
}
