/*
 * Supplies CellularPttEngine from a module method that takes no inputs. One shared factory object
 * serves every create() call, but each get() still calls AppModule.INSTANCE again.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.engine.cellular.CellularPttEngine;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideCellularPttEngineFactory implements Factory<CellularPttEngine> {
  @Override
  public CellularPttEngine get() {
    return provideCellularPttEngine();
  }

  public static AppModule_ProvideCellularPttEngineFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CellularPttEngine provideCellularPttEngine() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCellularPttEngine());
  }

  /**
   * The JVM builds INSTANCE thread-safely on first use of this holder class, which is the first
   * create() call.
   */
  private static final class InstanceHolder {
    static final AppModule_ProvideCellularPttEngineFactory INSTANCE = new AppModule_ProvideCellularPttEngineFactory();
  }
}
