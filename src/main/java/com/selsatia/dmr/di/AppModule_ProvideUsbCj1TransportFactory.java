/*
 * Supplies a UsbCj1Transport built from an Android Context. On each call, get() reads the Context
 * from its Provider and passes it to the static method, which asks AppModule.INSTANCE for the
 * transport.
 */
package com.selsatia.dmr.di;

import android.content.Context;

import com.selsatia.dmr.radio.cj1.UsbCj1Transport;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideUsbCj1TransportFactory implements Factory<UsbCj1Transport> {
  /**
   * The Context is looked up lazily, only when get() runs.
   */
  private final Provider<Context> contextProvider;

  private AppModule_ProvideUsbCj1TransportFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public UsbCj1Transport get() {
    return provideUsbCj1Transport(contextProvider.get());
  }

  public static AppModule_ProvideUsbCj1TransportFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideUsbCj1TransportFactory(contextProvider);
  }

  public static UsbCj1Transport provideUsbCj1Transport(Context context) {
    // A NullPointerException is thrown if the module returns null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideUsbCj1Transport(context));
  }
}
