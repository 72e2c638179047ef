/*
 * Supplies DeviceIdentityPersistence from LinkdDatabase. get() fetches the database and passes it
 * to AppModule.INSTANCE, so identity persistence shares the same database binding as the other
 * database-backed bindings in this package. The result is null-checked before Dagger hands it out.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.core.database.LinkdDatabase;
import com.selsatia.dmr.core.identity.DeviceIdentityPersistence;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideDeviceIdentityPersistenceFactory implements Factory<DeviceIdentityPersistence> {
  /**
   * Fetched on every get(). Whether the database is opened again or reused is decided by its own
   * binding.
   */
  private final Provider<LinkdDatabase> databaseProvider;

  private AppModule_ProvideDeviceIdentityPersistenceFactory(
      Provider<LinkdDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public DeviceIdentityPersistence get() {
    return provideDeviceIdentityPersistence(databaseProvider.get());
  }

  public static AppModule_ProvideDeviceIdentityPersistenceFactory create(
      Provider<LinkdDatabase> databaseProvider) {
    return new AppModule_ProvideDeviceIdentityPersistenceFactory(databaseProvider);
  }

  public static DeviceIdentityPersistence provideDeviceIdentityPersistence(LinkdDatabase database) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDeviceIdentityPersistence(database));
  }
}
