/*
 * Supplies an OfflineMeshEngine with no inputs. Both get() and the static method delegate to
 * AppModule.INSTANCE and throw NullPointerException on a null result.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.engine.mesh.OfflineMeshEngine;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideOfflineMeshEngineFactory implements Factory<OfflineMeshEngine> {
  @Override
  public OfflineMeshEngine get() {
    return provideOfflineMeshEngine();
  }

  public static AppModule_ProvideOfflineMeshEngineFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OfflineMeshEngine provideOfflineMeshEngine() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideOfflineMeshEngine());
  }

  /**
   * The JVM initializes this holder only when create() first touches it, and only once, so the
   * single stateless factory is built lazily.
   */
  private static final class InstanceHolder {
    static final AppModule_ProvideOfflineMeshEngineFactory INSTANCE = new AppModule_ProvideOfflineMeshEngineFactory();
  }
}
