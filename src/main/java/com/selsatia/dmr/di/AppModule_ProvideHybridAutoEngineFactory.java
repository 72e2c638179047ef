/*
 * Builds a HybridAutoEngine by taking one instance each of the RF engine, cellular PTT engine,
 * offline mesh engine and transport authorization gate from their providers and passing them to
 * AppModule.INSTANCE.provideHybridAutoEngine. A caller wraps the four providers with create and
 * then calls get whenever an engine is needed, while the static provideHybridAutoEngine accepts
 * instances already in hand. Nothing is cached here, so whether repeated get calls return the same
 * engine depends on the providers and the module method.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.engine.api.TransportAuthorizationGate;
import com.selsatia.dmr.engine.cellular.CellularPttEngine;
import com.selsatia.dmr.engine.cj1.Cj1RfEngine;
import com.selsatia.dmr.engine.hybrid.HybridAutoEngine;
import com.selsatia.dmr.engine.mesh.OfflineMeshEngine;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideHybridAutoEngineFactory implements Factory<HybridAutoEngine> {
  private final Provider<Cj1RfEngine> cj1RfEngineProvider;

  private final Provider<CellularPttEngine> cellularPttEngineProvider;

  private final Provider<OfflineMeshEngine> offlineMeshEngineProvider;

  private final Provider<TransportAuthorizationGate> transportAuthorizationGateProvider;

  /**
   * Private, so instances come only from create, which takes the providers in this same order.
   */
  private AppModule_ProvideHybridAutoEngineFactory(Provider<Cj1RfEngine> cj1RfEngineProvider,
      Provider<CellularPttEngine> cellularPttEngineProvider,
      Provider<OfflineMeshEngine> offlineMeshEngineProvider,
      Provider<TransportAuthorizationGate> transportAuthorizationGateProvider) {
    this.cj1RfEngineProvider = cj1RfEngineProvider;
    this.cellularPttEngineProvider = cellularPttEngineProvider;
    this.offlineMeshEngineProvider = offlineMeshEngineProvider;
    this.transportAuthorizationGateProvider = transportAuthorizationGateProvider;
  }

  @Override
  public HybridAutoEngine get() {
    // Each call asks all four providers in argument order before the module runs, and if one
    // throws, the later providers are not called.
    return provideHybridAutoEngine(cj1RfEngineProvider.get(), cellularPttEngineProvider.get(), offlineMeshEngineProvider.get(), transportAuthorizationGateProvider.get());
  }

  public static AppModule_ProvideHybridAutoEngineFactory create(
      Provider<Cj1RfEngine> cj1RfEngineProvider, Provider<CellularPttEngine> cellularPttEngineProvider,
      Provider<OfflineMeshEngine> offlineMeshEngineProvider,
      Provider<TransportAuthorizationGate> transportAuthorizationGateProvider) {
    return new AppModule_ProvideHybridAutoEngineFactory(cj1RfEngineProvider, cellularPttEngineProvider, offlineMeshEngineProvider, transportAuthorizationGateProvider);
  }

  public static HybridAutoEngine provideHybridAutoEngine(Cj1RfEngine cj1RfEngine,
      CellularPttEngine cellularPttEngine, OfflineMeshEngine offlineMeshEngine,
      TransportAuthorizationGate transportAuthorizationGate) {
    // Throws NullPointerException if the module method returns null, so neither get nor this
    // method hands out a null engine.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideHybridAutoEngine(cj1RfEngine, cellularPttEngine, offlineMeshEngine, transportAuthorizationGate));
  }
}
