/*
 * Supplies AndroidAccountSessionStore to Dagger. Each get takes a Context from its provider and
 * passes it to the constructor. No instance is cached, so every get builds a new store.
 */
package com.selsatia.dmr.account;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidAccountSessionStore_Factory implements Factory<AndroidAccountSessionStore> {
  private final Provider<Context> contextProvider;

  private AndroidAccountSessionStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidAccountSessionStore get() {
    return newInstance(contextProvider.get());
  }

  public static AndroidAccountSessionStore_Factory create(Provider<Context> contextProvider) {
    return new AndroidAccountSessionStore_Factory(contextProvider);
  }

  public static AndroidAccountSessionStore newInstance(Context context) {
    return new AndroidAccountSessionStore(context);
  }
}
