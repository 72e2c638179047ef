/*
 * Supplies a ProvisioningQrScanContract with no dependencies by delegating to AppModule.INSTANCE.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.ProvisioningQrScanContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideProvisioningQrScanContractFactory implements Factory<ProvisioningQrScanContract> {
  @Override
  public ProvisioningQrScanContract get() {
    return provideProvisioningQrScanContract();
  }

  public static AppModule_ProvideProvisioningQrScanContractFactory create() {
    // Every call yields the same factory object, built once when InstanceHolder is first loaded.
    return InstanceHolder.INSTANCE;
  }

  public static ProvisioningQrScanContract provideProvisioningQrScanContract() {
    // Throws NullPointerException if the module method returns null, so get() never hands out
    // null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideProvisioningQrScanContract());
  }

  private static final class InstanceHolder {
    static final AppModule_ProvideProvisioningQrScanContractFactory INSTANCE = new AppModule_ProvideProvisioningQrScanContractFactory();
  }
}
