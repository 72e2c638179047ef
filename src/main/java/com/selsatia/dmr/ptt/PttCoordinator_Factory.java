/*
 * Builds PttCoordinator objects from a RadioController and an AndroidDeviceHealthMonitor. create
 * captures their providers, and get resolves both and passes them to newInstance, which calls the
 * constructor.
 */
package com.selsatia.dmr.ptt;

import com.selsatia.dmr.platform.AndroidDeviceHealthMonitor;
import com.selsatia.dmr.radio.api.RadioController;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PttCoordinator_Factory implements Factory<PttCoordinator> {
  private final Provider<RadioController> controllerProvider;

  private final Provider<AndroidDeviceHealthMonitor> deviceHealthProvider;

  private PttCoordinator_Factory(Provider<RadioController> controllerProvider,
      Provider<AndroidDeviceHealthMonitor> deviceHealthProvider) {
    this.controllerProvider = controllerProvider;
    this.deviceHealthProvider = deviceHealthProvider;
  }

  @Override
  public PttCoordinator get() {
    // Resolves the controller first, then the health monitor. Each call makes a new coordinator
    // from whatever objects the two providers return at that moment.
    return newInstance(controllerProvider.get(), deviceHealthProvider.get());
  }

  public static PttCoordinator_Factory create(Provider<RadioController> controllerProvider,
      Provider<AndroidDeviceHealthMonitor> deviceHealthProvider) {
    return new PttCoordinator_Factory(controllerProvider, deviceHealthProvider);
  }

  /**
   * Lets a caller that already holds both dependencies build a coordinator without going through
   * providers.
   */
  public static PttCoordinator newInstance(RadioController controller,
      AndroidDeviceHealthMonitor deviceHealthMonitor) {
    return new PttCoordinator(controller, deviceHealthMonitor);
  }
}
