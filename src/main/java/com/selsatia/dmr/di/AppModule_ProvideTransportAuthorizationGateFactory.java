/*
 * Builds the TransportAuthorizationGate by handing an offline mesh mode coordinator and the
 * offline mesh engine to AppModule.INSTANCE.provideTransportAuthorizationGate. create wraps the
 * two providers, and get resolves them again on every call before delegating to the static method.
 * The result is the same type that the hybrid engine factory takes as its fourth provider.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.engine.api.TransportAuthorizationGate;
import com.selsatia.dmr.engine.mesh.OfflineMeshEngine;
import com.selsatia.dmr.engine.mesh.OfflineMeshModeCoordinator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideTransportAuthorizationGateFactory implements Factory<TransportAuthorizationGate> {
  private final Provider<OfflineMeshModeCoordinator> offlineMeshModeCoordinatorProvider;

  private final Provider<OfflineMeshEngine> offlineMeshEngineProvider;

  private AppModule_ProvideTransportAuthorizationGateFactory(
      Provider<OfflineMeshModeCoordinator> offlineMeshModeCoordinatorProvider,
      Provider<OfflineMeshEngine> offlineMeshEngineProvider) {
    this.offlineMeshModeCoordinatorProvider = offlineMeshModeCoordinatorProvider;
    this.offlineMeshEngineProvider = offlineMeshEngineProvider;
  }

  @Override
  public TransportAuthorizationGate get() {
    // The coordinator is resolved before the mesh engine, and both are fetched anew on each call
    // because this class stores no instance.
    return provideTransportAuthorizationGate(offlineMeshModeCoordinatorProvider.get(), offlineMeshEngineProvider.get());
  }

  public static AppModule_ProvideTransportAuthorizationGateFactory create(
      Provider<OfflineMeshModeCoordinator> offlineMeshModeCoordinatorProvider,
      Provider<OfflineMeshEngine> offlineMeshEngineProvider) {
    return new AppModule_ProvideTransportAuthorizationGateFactory(offlineMeshModeCoordinatorProvider, offlineMeshEngineProvider);
  }

  public static TransportAuthorizationGate provideTransportAuthorizationGate(
      OfflineMeshModeCoordinator offlineMeshModeCoordinator, OfflineMeshEngine offlineMeshEngine) {
    // Rejects a null result from the module with NullPointerException rather than passing it on to
    // the caller.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideTransportAuthorizationGate(offlineMeshModeCoordinator, offlineMeshEngine));
  }
}
