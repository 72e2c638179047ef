/*
 * Builds ProductionMeshRuntimeFactory objects for Dagger. create keeps a Context provider and an
 * AndroidMeshPlatformProbe provider. Each get call takes one value from each provider and passes
 * both to newInstance, which calls the constructor directly.
 */
package com.selsatia.dmr.di;

import android.content.Context;

import com.selsatia.dmr.engine.mesh.AndroidMeshPlatformProbe;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProductionMeshRuntimeFactory_Factory implements Factory<ProductionMeshRuntimeFactory> {
  private final Provider<Context> contextProvider;

  private final Provider<AndroidMeshPlatformProbe> platformProbeProvider;

  private ProductionMeshRuntimeFactory_Factory(Provider<Context> contextProvider,
      Provider<AndroidMeshPlatformProbe> platformProbeProvider) {
    this.contextProvider = contextProvider;
    this.platformProbeProvider = platformProbeProvider;
  }

  @Override
  public ProductionMeshRuntimeFactory get() {
    // Both providers are read again on every call, so whether the Context or probe is shared
    // depends on how those providers are scoped, not on this factory.
    return newInstance(contextProvider.get(), platformProbeProvider.get());
  }

  public static ProductionMeshRuntimeFactory_Factory create(
      Provider<Context> contextProvider, Provider<AndroidMeshPlatformProbe> platformProbeProvider) {
    return new ProductionMeshRuntimeFactory_Factory(contextProvider, platformProbeProvider);
  }

  public static ProductionMeshRuntimeFactory newInstance(Context context,
      AndroidMeshPlatformProbe platformProbe) {
    return new ProductionMeshRuntimeFactory(context, platformProbe);
  }
}
