/*
 * Supplies AccountApiClient to Dagger by delegating to the singleton AccountNetworkModule; create
 * returns one shared factory, and get forwards to the static provider method.
 */
package com.selsatia.dmr.account;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AccountNetworkModule_ProvideAccountApiClientFactory implements Factory<AccountApiClient> {
  @Override
  public AccountApiClient get() {
    return provideAccountApiClient();
  }

  public static AccountNetworkModule_ProvideAccountApiClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AccountApiClient provideAccountApiClient() {
    // checkNotNullFromProvides throws if the module method returns null, so a missing client fails
    // at injection time rather than later.
    return Preconditions.checkNotNullFromProvides(AccountNetworkModule.INSTANCE.provideAccountApiClient());
  }

  private static final class InstanceHolder {
    static final AccountNetworkModule_ProvideAccountApiClientFactory INSTANCE = new AccountNetworkModule_ProvideAccountApiClientFactory();
  }
}
