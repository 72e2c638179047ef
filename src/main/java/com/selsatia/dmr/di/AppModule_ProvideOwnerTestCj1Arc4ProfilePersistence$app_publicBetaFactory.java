/*
 * Exposes a RoomOwnerTestCj1Arc4ProfilePersistence as the OwnerTestCj1Arc4ProfilePersistence type.
 * On each call, get() resolves the concrete object through its stored Provider and hands it to the
 * static method. That method asks AppModule.INSTANCE for the result and rejects null.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.OwnerTestCj1Arc4ProfilePersistence;
import com.selsatia.dmr.RoomOwnerTestCj1Arc4ProfilePersistence;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideOwnerTestCj1Arc4ProfilePersistence$app_publicBetaFactory implements Factory<OwnerTestCj1Arc4ProfilePersistence> {
  private final Provider<RoomOwnerTestCj1Arc4ProfilePersistence> persistenceProvider;

  /**
   * Private, so instances come only from create(), which supplies the Provider that get() reads
   * later.
   */
  private AppModule_ProvideOwnerTestCj1Arc4ProfilePersistence$app_publicBetaFactory(
      Provider<RoomOwnerTestCj1Arc4ProfilePersistence> persistenceProvider) {
    this.persistenceProvider = persistenceProvider;
  }

  @Override
  public OwnerTestCj1Arc4ProfilePersistence get() {
    return provideOwnerTestCj1Arc4ProfilePersistence$app_publicBeta(persistenceProvider.get());
  }

  public static AppModule_ProvideOwnerTestCj1Arc4ProfilePersistence$app_publicBetaFactory create(
      Provider<RoomOwnerTestCj1Arc4ProfilePersistence> persistenceProvider) {
    return new AppModule_ProvideOwnerTestCj1Arc4ProfilePersistence$app_publicBetaFactory(persistenceProvider);
  }

  public static OwnerTestCj1Arc4ProfilePersistence provideOwnerTestCj1Arc4ProfilePersistence$app_publicBeta(
      RoomOwnerTestCj1Arc4ProfilePersistence persistence) {
    // Callable without a factory instance; checkNotNullFromProvides turns a null from the module
    // into a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideOwnerTestCj1Arc4ProfilePersistence$app_publicBeta(persistence));
  }
}
