/*
 * Dagger factory that builds PhysicalPttInputManager from a Context, a PhysicalPttInputBroker and
 * a LocalDataMutationBarrier. create() captures the three providers. get() resolves them in
 * constructor order and calls newInstance(), which creates a new manager on every call.
 */
package com.selsatia.dmr;

import android.content.Context;

import com.selsatia.dmr.data.LocalDataMutationBarrier;
import com.selsatia.dmr.ptt.PhysicalPttInputBroker;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PhysicalPttInputManager_Factory implements Factory<PhysicalPttInputManager> {
  private final Provider<Context> contextProvider;

  private final Provider<PhysicalPttInputBroker> physicalPttInputBrokerProvider;

  private final Provider<LocalDataMutationBarrier> localDataMutationBarrierProvider;

  private PhysicalPttInputManager_Factory(Provider<Context> contextProvider,
      Provider<PhysicalPttInputBroker> physicalPttInputBrokerProvider,
      Provider<LocalDataMutationBarrier> localDataMutationBarrierProvider) {
    this.contextProvider = contextProvider;
    this.physicalPttInputBrokerProvider = physicalPttInputBrokerProvider;
    this.localDataMutationBarrierProvider = localDataMutationBarrierProvider;
  }

  /**
   * The providers are resolved on each call rather than in create(). If any provider throws, no
   * manager is built and the exception propagates out of get().
   */
  @Override
  public PhysicalPttInputManager get() {
    return newInstance(contextProvider.get(), physicalPttInputBrokerProvider.get(), localDataMutationBarrierProvider.get());
  }

  public static PhysicalPttInputManager_Factory create(Provider<Context> contextProvider,
      Provider<PhysicalPttInputBroker> physicalPttInputBrokerProvider,
      Provider<LocalDataMutationBarrier> localDataMutationBarrierProvider) {
    return new PhysicalPttInputManager_Factory(contextProvider, physicalPttInputBrokerProvider, localDataMutationBarrierProvider);
  }

  /**
   * Takes already-resolved values, so callers can skip the providers; the argument order must
   * match the PhysicalPttInputManager constructor.
   */
  public static PhysicalPttInputManager newInstance(Context context,
      PhysicalPttInputBroker physicalPttInputBroker, LocalDataMutationBarrier localDataMutationBarrier) {
    return new PhysicalPttInputManager(context, physicalPttInputBroker, localDataMutationBarrier);
  }
}
