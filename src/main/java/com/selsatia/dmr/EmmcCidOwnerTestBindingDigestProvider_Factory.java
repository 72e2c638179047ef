/*
 * Dagger factory for EmmcCidOwnerTestBindingDigestProvider, which needs no dependencies. Each
 * get() builds a new provider through newInstance(), while create() hands back one shared factory
 * held in InstanceHolder.
 */
package com.selsatia.dmr;

import dagger.internal.Factory;

public final class EmmcCidOwnerTestBindingDigestProvider_Factory implements Factory<EmmcCidOwnerTestBindingDigestProvider> {
  @Override
  public EmmcCidOwnerTestBindingDigestProvider get() {
    return newInstance();
  }

  public static EmmcCidOwnerTestBindingDigestProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static EmmcCidOwnerTestBindingDigestProvider newInstance() {
    return new EmmcCidOwnerTestBindingDigestProvider();
  }

  /**
   * The holder class defers building the shared factory until create() first touches it.
   */
  private static final class InstanceHolder {
    static final EmmcCidOwnerTestBindingDigestProvider_Factory INSTANCE = new EmmcCidOwnerTestBindingDigestProvider_Factory();
  }
}
