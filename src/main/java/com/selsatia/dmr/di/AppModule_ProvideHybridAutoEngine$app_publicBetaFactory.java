/*
 * Builds HybridAutoEngine from a Cj1RfEngine, an AppCellularEngine, an OfflineMeshEngine and a
 * TransportAuthorizationGate, all fetched on each get() and passed to AppModule.INSTANCE. The
 * CommunicationEngine binding is built from this engine, so these four objects sit beneath what
 * the app injects as its communication engine. Getting the RF engine in turn pulls in the radio
 * controller, the database and the PTT session.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.account.AppCellularEngine;
import com.selsatia.dmr.engine.api.TransportAuthorizationGate;
import com.selsatia.dmr.engine.cj1.Cj1RfEngine;
import com.selsatia.dmr.engine.hybrid.HybridAutoEngine;
import com.selsatia.dmr.engine.mesh.OfflineMeshEngine;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideHybridAutoEngine$app_publicBetaFactory implements Factory<HybridAutoEngine> {
  private final Provider<Cj1RfEngine> cj1RfEngineProvider;

  /**
   * Yields AppCellularEngine, a different type from the CellularPttEngine bound elsewhere in this
   * package. Only AppCellularEngine reaches the hybrid engine.
   */
  private final Provider<AppCellularEngine> cellularPttEngineProvider;

  private final Provider<OfflineMeshEngine> offlineMeshEngineProvider;

  private final Provider<TransportAuthorizationGate> transportAuthorizationGateProvider;

  private AppModule_ProvideHybridAutoEngine$app_publicBetaFactory(
      Provider<Cj1RfEngine> cj1RfEngineProvider,
      Provider<AppCellularEngine> cellularPttEngineProvider,
      Provider<OfflineMeshEngine> offlineMeshEngineProvider,
      Provider<TransportAuthorizationGate> transportAuthorizationGateProvider) {
    this.cj1RfEngineProvider = cj1RfEngineProvider;
    this.cellularPttEngineProvider = cellularPttEngineProvider;
    this.offlineMeshEngineProvider = offlineMeshEngineProvider;
    this.transportAuthorizationGateProvider = transportAuthorizationGateProvider;
  }

  @Override
  public HybridAutoEngine get() {
    // All four inputs are created before the module method runs. Building any one of them, or a
    // throw while building it, therefore happens on every get().
    return provideHybridAutoEngine$app_publicBeta(cj1RfEngineProvider.get(), cellularPttEngineProvider.get(), offlineMeshEngineProvider.get(), transportAuthorizationGateProvider.get());
  }

  public static AppModule_ProvideHybridAutoEngine$app_publicBetaFactory create(
      Provider<Cj1RfEngine> cj1RfEngineProvider,
      Provider<AppCellularEngine> cellularPttEngineProvider,
      Provider<OfflineMeshEngine> offlineMeshEngineProvider,
      Provider<TransportAuthorizationGate> transportAuthorizationGateProvider) {
    return new AppModule_ProvideHybridAutoEngine$app_publicBetaFactory(cj1RfEngineProvider, cellularPttEngineProvider, offlineMeshEngineProvider, transportAuthorizationGateProvider);
  }

  /**
   * Static path for a caller that already holds all four inputs. The null check is the same as
   * through get().
   */
  public static HybridAutoEngine provideHybridAutoEngine$app_publicBeta(Cj1RfEngine cj1RfEngine,
      AppCellularEngine cellularPttEngine, OfflineMeshEngine offlineMeshEngine,
      TransportAuthorizationGate transportAuthorizationGate) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideHybridAutoEngine$app_publicBeta(cj1RfEngine, cellularPttEngine, offlineMeshEngine, transportAuthorizationGate));
  }
}
