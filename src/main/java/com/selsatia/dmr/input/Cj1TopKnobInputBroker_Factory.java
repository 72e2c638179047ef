/*
 * Supplies Cj1TopKnobInputBroker objects, which need no dependencies. create returns one shared
 * factory kept in a holder class, while get and newInstance build a new broker on each call.
 */
package com.selsatia.dmr.input;

import dagger.internal.Factory;

public final class Cj1TopKnobInputBroker_Factory implements Factory<Cj1TopKnobInputBroker> {
  @Override
  public Cj1TopKnobInputBroker get() {
    return newInstance();
  }

  public static Cj1TopKnobInputBroker_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Cj1TopKnobInputBroker newInstance() {
    return new Cj1TopKnobInputBroker();
  }

  private static final class InstanceHolder {
    static final Cj1TopKnobInputBroker_Factory INSTANCE = new Cj1TopKnobInputBroker_Factory();
  }
}
