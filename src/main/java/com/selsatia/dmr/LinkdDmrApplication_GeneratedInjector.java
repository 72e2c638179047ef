/*
 * Injection hook that SingletonC implements to fill the application's members.
 */
package com.selsatia.dmr;

public interface LinkdDmrApplication_GeneratedInjector {
  void injectLinkdDmrApplication(LinkdDmrApplication linkdDmrApplication);
}
