/*
 * Injection hook that ActivityC implements to fill MainActivity's injected fields.
 */
package com.selsatia.dmr;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
