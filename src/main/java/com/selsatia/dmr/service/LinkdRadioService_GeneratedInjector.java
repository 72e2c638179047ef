/*
 * Declares one method that takes an existing LinkdRadioService for member injection.
 */
package com.selsatia.dmr.service;

public interface LinkdRadioService_GeneratedInjector {
  void injectLinkdRadioService(LinkdRadioService linkdRadioService);
}
