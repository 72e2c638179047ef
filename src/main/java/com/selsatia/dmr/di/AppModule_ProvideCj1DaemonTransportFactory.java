/*
 * Supplies Cj1DaemonTransport from a method on AppModule.INSTANCE that takes no arguments.
 * create() hands back one shared factory, and the module's result is null-checked on each get().
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.radio.cj1.Cj1DaemonTransport;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideCj1DaemonTransportFactory implements Factory<Cj1DaemonTransport> {
  @Override
  public Cj1DaemonTransport get() {
    return provideCj1DaemonTransport();
  }

  public static AppModule_ProvideCj1DaemonTransportFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Cj1DaemonTransport provideCj1DaemonTransport() {
    // If the module method returns null, checkNotNullFromProvides throws instead of passing null
    // on to the caller.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCj1DaemonTransport());
  }

  private static final class InstanceHolder {
    static final AppModule_ProvideCj1DaemonTransportFactory INSTANCE = new AppModule_ProvideCj1DaemonTransportFactory();
  }
}
