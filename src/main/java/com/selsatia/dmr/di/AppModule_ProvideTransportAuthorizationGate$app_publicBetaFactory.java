/*
 * Assembles the TransportAuthorizationGate from the offline mesh side (an
 * OfflineMeshModeCoordinator and an OfflineMeshEngine) and the account side (an AccountRepository
 * and an AccountCellularPttEngineV1). The factory stores one Provider per input. On each call,
 * get() resolves all four and passes them in declaration order to the static method, which hands
 * them to AppModule.INSTANCE and rejects a null gate. The coordinator and engine are the same
 * types that the no-argument factories in this package produce.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.account.AccountCellularPttEngineV1;
import com.selsatia.dmr.account.AccountRepository;
import com.selsatia.dmr.engine.api.TransportAuthorizationGate;
import com.selsatia.dmr.engine.mesh.OfflineMeshEngine;
import com.selsatia.dmr.engine.mesh.OfflineMeshModeCoordinator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideTransportAuthorizationGate$app_publicBetaFactory implements Factory<TransportAuthorizationGate> {
  /**
   * All four fields are Providers, so nothing is resolved until get() is called.
   */
  private final Provider<OfflineMeshModeCoordinator> offlineMeshModeCoordinatorProvider;

  private final Provider<OfflineMeshEngine> offlineMeshEngineProvider;

  private final Provider<AccountRepository> accountRepositoryProvider;

  private final Provider<AccountCellularPttEngineV1> accountCellularEngineProvider;

  private AppModule_ProvideTransportAuthorizationGate$app_publicBetaFactory(
      Provider<OfflineMeshModeCoordinator> offlineMeshModeCoordinatorProvider,
      Provider<OfflineMeshEngine> offlineMeshEngineProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<AccountCellularPttEngineV1> accountCellularEngineProvider) {
    this.offlineMeshModeCoordinatorProvider = offlineMeshModeCoordinatorProvider;
    this.offlineMeshEngineProvider = offlineMeshEngineProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.accountCellularEngineProvider = accountCellularEngineProvider;
  }

  @Override
  public TransportAuthorizationGate get() {
    // Arguments resolve left to right: coordinator, engine, repository, then cellular engine. If
    // one provider throws, the ones after it are never called.
    return provideTransportAuthorizationGate$app_publicBeta(offlineMeshModeCoordinatorProvider.get(), offlineMeshEngineProvider.get(), accountRepositoryProvider.get(), accountCellularEngineProvider.get());
  }

  public static AppModule_ProvideTransportAuthorizationGate$app_publicBetaFactory create(
      Provider<OfflineMeshModeCoordinator> offlineMeshModeCoordinatorProvider,
      Provider<OfflineMeshEngine> offlineMeshEngineProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<AccountCellularPttEngineV1> accountCellularEngineProvider) {
    // Builds a new factory on each call, unlike the no-argument factories, which share one
    // instance.
    return new AppModule_ProvideTransportAuthorizationGate$app_publicBetaFactory(offlineMeshModeCoordinatorProvider, offlineMeshEngineProvider, accountRepositoryProvider, accountCellularEngineProvider);
  }

  public static TransportAuthorizationGate provideTransportAuthorizationGate$app_publicBeta(
      OfflineMeshModeCoordinator offlineMeshModeCoordinator, OfflineMeshEngine offlineMeshEngine,
      AccountRepository accountRepository,
      AccountCellularPttEngineV1 accountCellularEngine) {
    // checkNotNullFromProvides turns a null gate from the module into a NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideTransportAuthorizationGate$app_publicBeta(offlineMeshModeCoordinator, offlineMeshEngine, accountRepository, accountCellularEngine));
  }
}
