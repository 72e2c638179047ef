/*
 * Builds AccountCellularPttEngineV1 for Dagger from an AccountRepository and an
 * AccountCellularMediaRuntime, forwarding both to AccountNetworkModule. get reads the repository
 * provider first and the media provider second, then calls the static provider method. That method
 * throws if the module returns null. No instance is kept between calls.
 */
package com.selsatia.dmr.account;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AccountNetworkModule_ProvideAccountCellularPttEngineFactory implements Factory<AccountCellularPttEngineV1> {
  private final Provider<AccountRepository> repositoryProvider;

  private final Provider<AccountCellularMediaRuntime> mediaProvider;

  private AccountNetworkModule_ProvideAccountCellularPttEngineFactory(
      Provider<AccountRepository> repositoryProvider,
      Provider<AccountCellularMediaRuntime> mediaProvider) {
    this.repositoryProvider = repositoryProvider;
    this.mediaProvider = mediaProvider;
  }

  @Override
  public AccountCellularPttEngineV1 get() {
    // Both providers are resolved fresh on each get, so the engine receives whatever instances
    // their own scoping yields.
    return provideAccountCellularPttEngine(repositoryProvider.get(), mediaProvider.get());
  }

  public static AccountNetworkModule_ProvideAccountCellularPttEngineFactory create(
      Provider<AccountRepository> repositoryProvider,
      Provider<AccountCellularMediaRuntime> mediaProvider) {
    return new AccountNetworkModule_ProvideAccountCellularPttEngineFactory(repositoryProvider, mediaProvider);
  }

  public static AccountCellularPttEngineV1 provideAccountCellularPttEngine(
      AccountRepository repository, AccountCellularMediaRuntime media) {
    return Preconditions.checkNotNullFromProvides(AccountNetworkModule.INSTANCE.provideAccountCellularPttEngine(repository, media));
  }
}
