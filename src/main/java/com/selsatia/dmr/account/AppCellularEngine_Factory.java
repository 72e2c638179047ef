/*
 * Builds AppCellularEngine for Dagger from two engines, a CellularPttEngine and an
 * AccountCellularPttEngineV1, which each get obtains from their providers in that order.
 * newInstance passes them straight to the constructor with the legacy engine first. Each get
 * builds a new AppCellularEngine.
 */
package com.selsatia.dmr.account;

import com.selsatia.dmr.engine.cellular.CellularPttEngine;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppCellularEngine_Factory implements Factory<AppCellularEngine> {
  private final Provider<CellularPttEngine> legacyProvider;

  private final Provider<AccountCellularPttEngineV1> accountProvider;

  private AppCellularEngine_Factory(Provider<CellularPttEngine> legacyProvider,
      Provider<AccountCellularPttEngineV1> accountProvider) {
    this.legacyProvider = legacyProvider;
    this.accountProvider = accountProvider;
  }

  @Override
  public AppCellularEngine get() {
    // Both engines are pulled at call time, so whether they are shared or new follows their own
    // bindings' scoping.
    return newInstance(legacyProvider.get(), accountProvider.get());
  }

  public static AppCellularEngine_Factory create(Provider<CellularPttEngine> legacyProvider,
      Provider<AccountCellularPttEngineV1> accountProvider) {
    return new AppCellularEngine_Factory(legacyProvider, accountProvider);
  }

  public static AppCellularEngine newInstance(CellularPttEngine legacy,
      AccountCellularPttEngineV1 account) {
    return new AppCellularEngine(legacy, account);
  }
}
