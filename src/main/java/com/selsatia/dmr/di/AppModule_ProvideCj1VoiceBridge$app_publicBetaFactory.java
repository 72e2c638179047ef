/*
 * Creates Cj1VoiceBridge from an Android Context, the AccountRepository and the AccountApiClient.
 * Each is pulled from its provider when get() runs and passed to AppModule.INSTANCE. This factory
 * caches nothing, and a null from the module throws.
 */
package com.selsatia.dmr.di;

import android.content.Context;

import com.selsatia.dmr.account.AccountApiClient;
import com.selsatia.dmr.account.AccountRepository;
import com.selsatia.dmr.radio.cj1.Cj1VoiceBridge;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideCj1VoiceBridge$app_publicBetaFactory implements Factory<Cj1VoiceBridge> {
  /**
   * The Context binding decides which Context arrives here. This factory does not choose it.
   */
  private final Provider<Context> contextProvider;

  private final Provider<AccountRepository> accountProvider;

  private final Provider<AccountApiClient> apiProvider;

  private AppModule_ProvideCj1VoiceBridge$app_publicBetaFactory(Provider<Context> contextProvider,
      Provider<AccountRepository> accountProvider, Provider<AccountApiClient> apiProvider) {
    this.contextProvider = contextProvider;
    this.accountProvider = accountProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public Cj1VoiceBridge get() {
    return provideCj1VoiceBridge$app_publicBeta(contextProvider.get(), accountProvider.get(), apiProvider.get());
  }

  public static AppModule_ProvideCj1VoiceBridge$app_publicBetaFactory create(
      Provider<Context> contextProvider, Provider<AccountRepository> accountProvider,
      Provider<AccountApiClient> apiProvider) {
    return new AppModule_ProvideCj1VoiceBridge$app_publicBetaFactory(contextProvider, accountProvider, apiProvider);
  }

  /**
   * Lets a caller that already holds all three objects build the bridge without providers. The
   * same null check applies.
   */
  public static Cj1VoiceBridge provideCj1VoiceBridge$app_publicBeta(Context context,
      AccountRepository accountRepository, AccountApiClient apiClient) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCj1VoiceBridge$app_publicBeta(context, accountRepository, apiClient));
  }
}
