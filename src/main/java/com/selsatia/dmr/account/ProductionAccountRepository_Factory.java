/*
 * Builds ProductionAccountRepository for Dagger from four dependencies: the API client, the
 * session store, the installation identity and the cellular revocation barrier. create captures
 * one provider for each. Every get reads all four in that order and passes them to the constructor
 * through newInstance, without caching the result. The revocation barrier is also a dependency of
 * the cellular media runtime factory, so both receive whatever instance its binding yields.
 */
package com.selsatia.dmr.account;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProductionAccountRepository_Factory implements Factory<ProductionAccountRepository> {
  private final Provider<AccountApiClient> apiProvider;

  private final Provider<AccountSessionStore> sessionStoreProvider;

  private final Provider<AccountInstallationIdentity> installationIdentityProvider;

  private final Provider<AccountCellularRevocationBarrier> cellularRevocationBarrierProvider;

  private ProductionAccountRepository_Factory(Provider<AccountApiClient> apiProvider,
      Provider<AccountSessionStore> sessionStoreProvider,
      Provider<AccountInstallationIdentity> installationIdentityProvider,
      Provider<AccountCellularRevocationBarrier> cellularRevocationBarrierProvider) {
    this.apiProvider = apiProvider;
    this.sessionStoreProvider = sessionStoreProvider;
    this.installationIdentityProvider = installationIdentityProvider;
    this.cellularRevocationBarrierProvider = cellularRevocationBarrierProvider;
  }

  @Override
  public ProductionAccountRepository get() {
    // Providers are read on each call, so an unscoped dependency yields a fresh object for every
    // repository built.
    return newInstance(apiProvider.get(), sessionStoreProvider.get(), installationIdentityProvider.get(), cellularRevocationBarrierProvider.get());
  }

  public static ProductionAccountRepository_Factory create(Provider<AccountApiClient> apiProvider,
      Provider<AccountSessionStore> sessionStoreProvider,
      Provider<AccountInstallationIdentity> installationIdentityProvider,
      Provider<AccountCellularRevocationBarrier> cellularRevocationBarrierProvider) {
    return new ProductionAccountRepository_Factory(apiProvider, sessionStoreProvider, installationIdentityProvider, cellularRevocationBarrierProvider);
  }

  public static ProductionAccountRepository newInstance(AccountApiClient api,
      AccountSessionStore sessionStore, AccountInstallationIdentity installationIdentity,
      AccountCellularRevocationBarrier cellularRevocationBarrier) {
    return new ProductionAccountRepository(api, sessionStore, installationIdentity, cellularRevocationBarrier);
  }
}
