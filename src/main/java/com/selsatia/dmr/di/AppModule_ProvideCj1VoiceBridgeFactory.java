/*
 * Supplies Cj1VoiceBridge objects for Dagger injection by passing a Context from the stored
 * provider to AppModule.INSTANCE on every get call, with no caching here. Instances are built only
 * through create.
 */
package com.selsatia.dmr.di;

import android.content.Context;

import com.selsatia.dmr.radio.cj1.Cj1VoiceBridge;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideCj1VoiceBridgeFactory implements Factory<Cj1VoiceBridge> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideCj1VoiceBridgeFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Cj1VoiceBridge get() {
    return provideCj1VoiceBridge(contextProvider.get());
  }

  public static AppModule_ProvideCj1VoiceBridgeFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideCj1VoiceBridgeFactory(contextProvider);
  }

  public static Cj1VoiceBridge provideCj1VoiceBridge(Context context) {
    // A null result from the module method is rejected with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCj1VoiceBridge(context));
  }
}
