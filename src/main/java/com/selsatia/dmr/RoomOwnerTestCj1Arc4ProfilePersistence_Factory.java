/*
 * Dagger factory for RoomOwnerTestCj1Arc4ProfilePersistence over LinkdDatabase. Each get() asks
 * the database provider again and builds a new persistence object through newInstance(). Unlike
 * the holder-based factory for the binding digest provider, create() builds a new factory on each
 * call because it captures a provider argument.
 */
package com.selsatia.dmr;

import com.selsatia.dmr.core.database.LinkdDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RoomOwnerTestCj1Arc4ProfilePersistence_Factory implements Factory<RoomOwnerTestCj1Arc4ProfilePersistence> {
  private final Provider<LinkdDatabase> databaseProvider;

  private RoomOwnerTestCj1Arc4ProfilePersistence_Factory(Provider<LinkdDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public RoomOwnerTestCj1Arc4ProfilePersistence get() {
    return newInstance(databaseProvider.get());
  }

  public static RoomOwnerTestCj1Arc4ProfilePersistence_Factory create(
      Provider<LinkdDatabase> databaseProvider) {
    return new RoomOwnerTestCj1Arc4ProfilePersistence_Factory(databaseProvider);
  }

  public static RoomOwnerTestCj1Arc4ProfilePersistence newInstance(LinkdDatabase database) {
    return new RoomOwnerTestCj1Arc4ProfilePersistence(database);
  }
}
