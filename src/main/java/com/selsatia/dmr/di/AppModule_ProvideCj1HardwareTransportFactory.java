/*
 * Hands three transports to AppModule.INSTANCE: a daemon transport, a direct UART transport and a
 * USB transport. Whatever Cj1HardwareTransport the module method forms from them is what the app
 * receives. All three are obtained on every get(), in the order daemon, UART, USB, and the
 * returned value must be non-null.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.radio.cj1.Cj1DaemonTransport;
import com.selsatia.dmr.radio.cj1.Cj1DirectUartTransport;
import com.selsatia.dmr.radio.cj1.Cj1HardwareTransport;
import com.selsatia.dmr.radio.cj1.UsbCj1Transport;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideCj1HardwareTransportFactory implements Factory<Cj1HardwareTransport> {
  private final Provider<Cj1DaemonTransport> daemonTransportProvider;

  private final Provider<Cj1DirectUartTransport> directUartTransportProvider;

  private final Provider<UsbCj1Transport> usbTransportProvider;

  private AppModule_ProvideCj1HardwareTransportFactory(
      Provider<Cj1DaemonTransport> daemonTransportProvider,
      Provider<Cj1DirectUartTransport> directUartTransportProvider,
      Provider<UsbCj1Transport> usbTransportProvider) {
    this.daemonTransportProvider = daemonTransportProvider;
    this.directUartTransportProvider = directUartTransportProvider;
    this.usbTransportProvider = usbTransportProvider;
  }

  @Override
  public Cj1HardwareTransport get() {
    // Every candidate transport is built even if the module method ends up using only one.
    // Building each transport, or a throw while building it, therefore happens on every call.
    return provideCj1HardwareTransport(daemonTransportProvider.get(), directUartTransportProvider.get(), usbTransportProvider.get());
  }

  public static AppModule_ProvideCj1HardwareTransportFactory create(
      Provider<Cj1DaemonTransport> daemonTransportProvider,
      Provider<Cj1DirectUartTransport> directUartTransportProvider,
      Provider<UsbCj1Transport> usbTransportProvider) {
    return new AppModule_ProvideCj1HardwareTransportFactory(daemonTransportProvider, directUartTransportProvider, usbTransportProvider);
  }

  /**
   * The parameters keep the same order as the providers in get(). Each has a distinct type, so a
   * mix-up fails to compile.
   */
  public static Cj1HardwareTransport provideCj1HardwareTransport(
      Cj1DaemonTransport daemonTransport, Cj1DirectUartTransport directUartTransport,
      UsbCj1Transport usbTransport) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCj1HardwareTransport(daemonTransport, directUartTransport, usbTransport));
  }
}
