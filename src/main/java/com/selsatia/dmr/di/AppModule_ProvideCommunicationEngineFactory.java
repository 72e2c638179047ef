/*
 * Binds the app-wide CommunicationEngine to a HybridAutoEngine. get() fetches the hybrid engine,
 * and AppModule.INSTANCE returns the CommunicationEngine built from it. Anything that injects
 * CommunicationEngine therefore depends on the hybrid engine, whose RF, cellular, mesh and
 * authorization inputs come from its own factory.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.engine.api.CommunicationEngine;
import com.selsatia.dmr.engine.hybrid.HybridAutoEngine;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideCommunicationEngineFactory implements Factory<CommunicationEngine> {
  /**
   * Read on each get(). Whether one hybrid engine is shared depends on that binding's scope.
   */
  private final Provider<HybridAutoEngine> hybridAutoEngineProvider;

  private AppModule_ProvideCommunicationEngineFactory(
      Provider<HybridAutoEngine> hybridAutoEngineProvider) {
    this.hybridAutoEngineProvider = hybridAutoEngineProvider;
  }

  @Override
  public CommunicationEngine get() {
    return provideCommunicationEngine(hybridAutoEngineProvider.get());
  }

  public static AppModule_ProvideCommunicationEngineFactory create(
      Provider<HybridAutoEngine> hybridAutoEngineProvider) {
    return new AppModule_ProvideCommunicationEngineFactory(hybridAutoEngineProvider);
  }

  public static CommunicationEngine provideCommunicationEngine(
      HybridAutoEngine hybridAutoEngine) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCommunicationEngine(hybridAutoEngine));
  }
}
