/*
 * Supplies a LocalSecurityDataEraser: get() asks the stored Context provider for a Context on each
 * call and hands it to provideLocalSecurityDataEraser. That method delegates to AppModule.INSTANCE
 * and rejects a null result.
 */
package com.selsatia.dmr.di;

import android.content.Context;

import com.selsatia.dmr.core.security.LocalSecurityDataEraser;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideLocalSecurityDataEraserFactory implements Factory<LocalSecurityDataEraser> {
  /**
   * Holds the Provider rather than a Context, so the Context is resolved only when get() runs.
   */
  private final Provider<Context> contextProvider;

  private AppModule_ProvideLocalSecurityDataEraserFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LocalSecurityDataEraser get() {
    return provideLocalSecurityDataEraser(contextProvider.get());
  }

  public static AppModule_ProvideLocalSecurityDataEraserFactory create(
      Provider<Context> contextProvider) {
    return new AppModule_ProvideLocalSecurityDataEraserFactory(contextProvider);
  }

  public static LocalSecurityDataEraser provideLocalSecurityDataEraser(Context context) {
    // checkNotNullFromProvides throws NullPointerException if the module method returns null, so
    // no null reaches callers.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideLocalSecurityDataEraser(context));
  }
}
