/*
 * Supplies a SignedConfigurationReceiptStore built over the LinkdDatabase. On each call, get()
 * reads the database from its Provider and passes it to the static method. That method delegates
 * to AppModule.INSTANCE and rejects a null result.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.core.database.LinkdDatabase;
import com.selsatia.dmr.core.identity.SignedConfigurationReceiptStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideSignedConfigurationReceiptStoreFactory implements Factory<SignedConfigurationReceiptStore> {
  /**
   * The database is fetched lazily through this Provider, only when get() runs.
   */
  private final Provider<LinkdDatabase> databaseProvider;

  private AppModule_ProvideSignedConfigurationReceiptStoreFactory(
      Provider<LinkdDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public SignedConfigurationReceiptStore get() {
    return provideSignedConfigurationReceiptStore(databaseProvider.get());
  }

  public static AppModule_ProvideSignedConfigurationReceiptStoreFactory create(
      Provider<LinkdDatabase> databaseProvider) {
    return new AppModule_ProvideSignedConfigurationReceiptStoreFactory(databaseProvider);
  }

  public static SignedConfigurationReceiptStore provideSignedConfigurationReceiptStore(
      LinkdDatabase database) {
    // checkNotNullFromProvides throws NullPointerException when the module returns null, so
    // callers of get() never see null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSignedConfigurationReceiptStore(database));
  }
}
