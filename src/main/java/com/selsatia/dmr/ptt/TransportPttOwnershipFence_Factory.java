/*
 * Creates TransportPttOwnershipFence objects, which take no dependencies. create hands out a
 * single factory kept in a holder class, while get and newInstance construct a new fence each time
 * they run.
 */
package com.selsatia.dmr.ptt;

import dagger.internal.Factory;

public final class TransportPttOwnershipFence_Factory implements Factory<TransportPttOwnershipFence> {
  @Override
  public TransportPttOwnershipFence get() {
    return newInstance();
  }

  public static TransportPttOwnershipFence_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TransportPttOwnershipFence newInstance() {
    return new TransportPttOwnershipFence();
  }

  private static final class InstanceHolder {
    static final TransportPttOwnershipFence_Factory INSTANCE = new TransportPttOwnershipFence_Factory();
  }
}
