/*
 * Supplies an OfflineMeshModeCoordinator that needs no dependencies, delegating to
 * AppModule.INSTANCE and failing with NullPointerException if the module returns null.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.engine.mesh.OfflineMeshModeCoordinator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideOfflineMeshModeCoordinatorFactory implements Factory<OfflineMeshModeCoordinator> {
  @Override
  public OfflineMeshModeCoordinator get() {
    return provideOfflineMeshModeCoordinator();
  }

  public static AppModule_ProvideOfflineMeshModeCoordinatorFactory create() {
    // Every call returns the same shared factory; it has no fields, so sharing it carries no state
    // between callers.
    return InstanceHolder.INSTANCE;
  }

  public static OfflineMeshModeCoordinator provideOfflineMeshModeCoordinator() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideOfflineMeshModeCoordinator());
  }

  private static final class InstanceHolder {
    static final AppModule_ProvideOfflineMeshModeCoordinatorFactory INSTANCE = new AppModule_ProvideOfflineMeshModeCoordinatorFactory();
  }
}
