/*
 * Creates RadioServiceStatus objects, which need no dependencies. create returns one factory kept
 * in a holder class, but get and newInstance build a new status object on every call.
 */
package com.selsatia.dmr.service;

import dagger.internal.Factory;

public final class RadioServiceStatus_Factory implements Factory<RadioServiceStatus> {
  @Override
  public RadioServiceStatus get() {
    return newInstance();
  }

  public static RadioServiceStatus_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RadioServiceStatus newInstance() {
    return new RadioServiceStatus();
  }

  private static final class InstanceHolder {
    static final RadioServiceStatus_Factory INSTANCE = new RadioServiceStatus_Factory();
  }
}
