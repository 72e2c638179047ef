/*
 * Holds AppViewModel's fully qualified class name, the lazy map key for KeyModule's boolean entry.
 */
package com.selsatia.dmr;

public final class AppViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.selsatia.dmr.AppViewModel";

  @SuppressWarnings("KotlinInternal")
  static AppViewModel keepFieldType;
}
