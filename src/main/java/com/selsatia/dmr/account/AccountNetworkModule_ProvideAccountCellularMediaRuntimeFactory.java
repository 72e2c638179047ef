/*
 * Builds AccountCellularMediaRuntime for Dagger from a Context, an AccountApiClient, an
 * AccountRepository and the revocation barrier by passing them to AccountNetworkModule's provider
 * method. create wraps the four providers. Each get pulls one value from every provider in that
 * fixed order and hands them to the static method, which rejects a null result. This factory keeps
 * no instance, so each get asks the module again.
 */
package com.selsatia.dmr.account;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AccountNetworkModule_ProvideAccountCellularMediaRuntimeFactory implements Factory<AccountCellularMediaRuntime> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountApiClient> apiProvider;

  private final Provider<AccountRepository> repositoryProvider;

  private final Provider<AccountCellularRevocationBarrier> revocationBarrierProvider;

  private AccountNetworkModule_ProvideAccountCellularMediaRuntimeFactory(
      Provider<Context> contextProvider, Provider<AccountApiClient> apiProvider,
      Provider<AccountRepository> repositoryProvider,
      Provider<AccountCellularRevocationBarrier> revocationBarrierProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.repositoryProvider = repositoryProvider;
    this.revocationBarrierProvider = revocationBarrierProvider;
  }

  @Override
  public AccountCellularMediaRuntime get() {
    // Each provider is queried on every call, so scoped dependencies are reused and unscoped ones
    // are rebuilt each time.
    return provideAccountCellularMediaRuntime(contextProvider.get(), apiProvider.get(), repositoryProvider.get(), revocationBarrierProvider.get());
  }

  public static AccountNetworkModule_ProvideAccountCellularMediaRuntimeFactory create(
      Provider<Context> contextProvider, Provider<AccountApiClient> apiProvider,
      Provider<AccountRepository> repositoryProvider,
      Provider<AccountCellularRevocationBarrier> revocationBarrierProvider) {
    return new AccountNetworkModule_ProvideAccountCellularMediaRuntimeFactory(contextProvider, apiProvider, repositoryProvider, revocationBarrierProvider);
  }

  public static AccountCellularMediaRuntime provideAccountCellularMediaRuntime(Context context,
      AccountApiClient api, AccountRepository repository,
      AccountCellularRevocationBarrier revocationBarrier) {
    // A null return from the module throws here instead of being injected.
    return Preconditions.checkNotNullFromProvides(AccountNetworkModule.INSTANCE.provideAccountCellularMediaRuntime(context, api, repository, revocationBarrier));
  }
}
