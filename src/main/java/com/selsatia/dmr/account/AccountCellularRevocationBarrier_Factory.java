/*
 * Supplies AccountCellularRevocationBarrier instances to Dagger: create hands out one shared
 * factory, and each get or newInstance call builds a fresh barrier with no arguments.
 */
package com.selsatia.dmr.account;

import dagger.internal.Factory;

public final class AccountCellularRevocationBarrier_Factory implements Factory<AccountCellularRevocationBarrier> {
  @Override
  public AccountCellularRevocationBarrier get() {
    return newInstance();
  }

  public static AccountCellularRevocationBarrier_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AccountCellularRevocationBarrier newInstance() {
    return new AccountCellularRevocationBarrier();
  }

  /**
   * The holder class delays building the shared factory until create first touches it.
   */
  private static final class InstanceHolder {
    static final AccountCellularRevocationBarrier_Factory INSTANCE = new AccountCellularRevocationBarrier_Factory();
  }
}
