/*
 * Supplies an AndroidMeshPlatformProbe from an Android Context, delegating to
 * MeshRuntimeModule.INSTANCE rather than AppModule. On each call, get() resolves the Context
 * through its Provider before calling the static method.
 */
package com.selsatia.dmr.di;

import android.content.Context;

import com.selsatia.dmr.engine.mesh.AndroidMeshPlatformProbe;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class MeshRuntimeModule_ProvideAndroidMeshPlatformProbeFactory implements Factory<AndroidMeshPlatformProbe> {
  /**
   * Holds the Provider, so the Context is fetched only inside get().
   */
  private final Provider<Context> contextProvider;

  private MeshRuntimeModule_ProvideAndroidMeshPlatformProbeFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidMeshPlatformProbe get() {
    return provideAndroidMeshPlatformProbe(contextProvider.get());
  }

  public static MeshRuntimeModule_ProvideAndroidMeshPlatformProbeFactory create(
      Provider<Context> contextProvider) {
    return new MeshRuntimeModule_ProvideAndroidMeshPlatformProbeFactory(contextProvider);
  }

  public static AndroidMeshPlatformProbe provideAndroidMeshPlatformProbe(Context context) {
    // Throws NullPointerException if MeshRuntimeModule returns null, so callers never receive a
    // null probe.
    return Preconditions.checkNotNullFromProvides(MeshRuntimeModule.INSTANCE.provideAndroidMeshPlatformProbe(context));
  }
}
