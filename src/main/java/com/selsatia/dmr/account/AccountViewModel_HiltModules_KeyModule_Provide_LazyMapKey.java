/*
 * Holds the class name string used as the lazy map key for the KeyModule entry.
 */
package com.selsatia.dmr.account;

public final class AccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AccountViewModel keepFieldType;

  public static String lazyClassKeyName = "com.selsatia.dmr.account.AccountViewModel";
}
