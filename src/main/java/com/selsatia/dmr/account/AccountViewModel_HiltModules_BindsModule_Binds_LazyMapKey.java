/*
 * Holds the class name string used as the lazy map key for the BindsModule entry.
 */
package com.selsatia.dmr.account;

public final class AccountViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AccountViewModel keepFieldType;

  public static String lazyClassKeyName = "com.selsatia.dmr.account.AccountViewModel";
}
