/*
 * Builds a Cj1PttCoordinatorSession from a PttCoordinator and a TransportPttOwnershipFence. get
 * draws each from its provider on every call and passes them to newInstance, coordinator first.
 */
package com.selsatia.dmr.ptt;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class Cj1PttCoordinatorSession_Factory implements Factory<Cj1PttCoordinatorSession> {
  private final Provider<PttCoordinator> coordinatorProvider;

  private final Provider<TransportPttOwnershipFence> ownershipFenceProvider;

  private Cj1PttCoordinatorSession_Factory(Provider<PttCoordinator> coordinatorProvider,
      Provider<TransportPttOwnershipFence> ownershipFenceProvider) {
    this.coordinatorProvider = coordinatorProvider;
    this.ownershipFenceProvider = ownershipFenceProvider;
  }

  @Override
  public Cj1PttCoordinatorSession get() {
    // Each call constructs a new session. Whether sessions share a coordinator or a fence depends
    // entirely on the providers passed to create, since this method asks them again every time.
    return newInstance(coordinatorProvider.get(), ownershipFenceProvider.get());
  }

  public static Cj1PttCoordinatorSession_Factory create(
      Provider<PttCoordinator> coordinatorProvider,
      Provider<TransportPttOwnershipFence> ownershipFenceProvider) {
    return new Cj1PttCoordinatorSession_Factory(coordinatorProvider, ownershipFenceProvider);
  }

  public static Cj1PttCoordinatorSession newInstance(PttCoordinator coordinator,
      TransportPttOwnershipFence ownershipFence) {
    return new Cj1PttCoordinatorSession(coordinator, ownershipFence);
  }
}
