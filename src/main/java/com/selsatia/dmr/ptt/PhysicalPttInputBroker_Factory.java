/*
 * Creates PhysicalPttInputBroker objects, which take no dependencies. get and newInstance build a
 * new broker on every call.
 */
package com.selsatia.dmr.ptt;

import dagger.internal.Factory;

public final class PhysicalPttInputBroker_Factory implements Factory<PhysicalPttInputBroker> {
  @Override
  public PhysicalPttInputBroker get() {
    return newInstance();
  }

  public static PhysicalPttInputBroker_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PhysicalPttInputBroker newInstance() {
    return new PhysicalPttInputBroker();
  }

  /**
   * Holder idiom: the JVM creates INSTANCE once, the first time create touches this class, and
   * class initialization makes that creation thread-safe.
   */
  private static final class InstanceHolder {
    static final PhysicalPttInputBroker_Factory INSTANCE = new PhysicalPttInputBroker_Factory();
  }
}
