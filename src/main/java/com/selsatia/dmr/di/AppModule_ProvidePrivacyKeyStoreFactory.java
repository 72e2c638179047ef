/*
 * Supplies a PrivacyKeyStore from AppModule.INSTANCE with no inputs, throwing NullPointerException
 * if the module gives null.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.core.security.PrivacyKeyStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidePrivacyKeyStoreFactory implements Factory<PrivacyKeyStore> {
  @Override
  public PrivacyKeyStore get() {
    return providePrivacyKeyStore();
  }

  public static AppModule_ProvidePrivacyKeyStoreFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PrivacyKeyStore providePrivacyKeyStore() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePrivacyKeyStore());
  }

  /**
   * The JVM initializes this holder once, on the first create() call, so the shared factory is
   * created lazily.
   */
  private static final class InstanceHolder {
    static final AppModule_ProvidePrivacyKeyStoreFactory INSTANCE = new AppModule_ProvidePrivacyKeyStoreFactory();
  }
}
