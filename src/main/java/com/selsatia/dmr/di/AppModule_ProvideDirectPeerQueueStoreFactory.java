/*
 * Supplies DirectPeerQueueStore by handing the LinkdDatabase from its provider to
 * AppModule.INSTANCE. The store shares that database binding with the device identity persistence.
 * Each get() calls the module method again, so whether callers share one store depends on scoping
 * outside this factory.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.core.database.LinkdDatabase;
import com.selsatia.dmr.engine.mesh.DirectPeerQueueStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideDirectPeerQueueStoreFactory implements Factory<DirectPeerQueueStore> {
  private final Provider<LinkdDatabase> databaseProvider;

  private AppModule_ProvideDirectPeerQueueStoreFactory(Provider<LinkdDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public DirectPeerQueueStore get() {
    return provideDirectPeerQueueStore(databaseProvider.get());
  }

  public static AppModule_ProvideDirectPeerQueueStoreFactory create(
      Provider<LinkdDatabase> databaseProvider) {
    return new AppModule_ProvideDirectPeerQueueStoreFactory(databaseProvider);
  }

  public static DirectPeerQueueStore provideDirectPeerQueueStore(LinkdDatabase database) {
    // A null from the module method throws here.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDirectPeerQueueStore(database));
  }
}
