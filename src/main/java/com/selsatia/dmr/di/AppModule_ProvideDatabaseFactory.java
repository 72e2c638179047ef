/*
 * Opens LinkdDatabase through AppModule.INSTANCE, using a Context taken from its provider. Every
 * get() calls the module method again, so keeping one database relies on how the binding is
 * scoped, not on this factory.
 */
package com.selsatia.dmr.di;

import android.content.Context;

import com.selsatia.dmr.core.database.LinkdDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideDatabaseFactory implements Factory<LinkdDatabase> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LinkdDatabase get() {
    return provideDatabase(contextProvider.get());
  }

  public static AppModule_ProvideDatabaseFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideDatabaseFactory(contextProvider);
  }

  public static LinkdDatabase provideDatabase(Context context) {
    // A null from provideDatabase throws here rather than giving the caller a missing database.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDatabase(context));
  }
}
