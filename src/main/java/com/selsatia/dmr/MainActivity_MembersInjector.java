/*
 * Injects the provisioningQrScanContract field of MainActivity from a Dagger provider. On each
 * call, injectMembers() fetches a value from the provider and passes it to the static
 * injectProvisioningQrScanContract(). That method writes the field directly, so the field must not
 * be private.
 */
package com.selsatia.dmr;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<ProvisioningQrScanContract> provisioningQrScanContractProvider;

  private MainActivity_MembersInjector(
      Provider<ProvisioningQrScanContract> provisioningQrScanContractProvider) {
    this.provisioningQrScanContractProvider = provisioningQrScanContractProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    injectProvisioningQrScanContract(instance, provisioningQrScanContractProvider.get());
  }

  public static MembersInjector<MainActivity> create(
      Provider<ProvisioningQrScanContract> provisioningQrScanContractProvider) {
    return new MainActivity_MembersInjector(provisioningQrScanContractProvider);
  }

  /**
   * Static, so a caller that already holds a value can set the field without a provider.
   */
  public static void injectProvisioningQrScanContract(MainActivity instance,
      ProvisioningQrScanContract provisioningQrScanContract) {
    instance.provisioningQrScanContract = provisioningQrScanContract;
  }
}
