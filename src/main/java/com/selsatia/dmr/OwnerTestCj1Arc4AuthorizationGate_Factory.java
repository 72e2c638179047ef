/*
 * Dagger factory for OwnerTestCj1Arc4AuthorizationGate. create() wraps the binding-digest
 * provider. Each get() asks that provider for a value and passes it to newInstance(), which always
 * constructs a new gate, so this factory never reuses a gate.
 */
package com.selsatia.dmr;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OwnerTestCj1Arc4AuthorizationGate_Factory implements Factory<OwnerTestCj1Arc4AuthorizationGate> {
  private final Provider<OwnerTestCj1Arc4DeviceBindingDigestProvider> bindingDigestProvider;

  private OwnerTestCj1Arc4AuthorizationGate_Factory(
      Provider<OwnerTestCj1Arc4DeviceBindingDigestProvider> bindingDigestProvider) {
    this.bindingDigestProvider = bindingDigestProvider;
  }

  @Override
  public OwnerTestCj1Arc4AuthorizationGate get() {
    return newInstance(bindingDigestProvider.get());
  }

  public static OwnerTestCj1Arc4AuthorizationGate_Factory create(
      Provider<OwnerTestCj1Arc4DeviceBindingDigestProvider> bindingDigestProvider) {
    return new OwnerTestCj1Arc4AuthorizationGate_Factory(bindingDigestProvider);
  }

  /**
   * Can also be called directly when a digest provider instance is already at hand.
   */
  public static OwnerTestCj1Arc4AuthorizationGate newInstance(
      OwnerTestCj1Arc4DeviceBindingDigestProvider bindingDigestProvider) {
    return new OwnerTestCj1Arc4AuthorizationGate(bindingDigestProvider);
  }
}
