/*
 * Dagger factory for RoomArc4PrivacyProfilePersistence, whose only dependency is LinkdDatabase.
 * Each get() fetches the database from its provider and wraps it in a new persistence object
 * through newInstance(). create() returns a new factory on every call rather than a shared one.
 */
package com.selsatia.dmr;

import com.selsatia.dmr.core.database.LinkdDatabase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RoomArc4PrivacyProfilePersistence_Factory implements Factory<RoomArc4PrivacyProfilePersistence> {
  private final Provider<LinkdDatabase> databaseProvider;

  private RoomArc4PrivacyProfilePersistence_Factory(Provider<LinkdDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public RoomArc4PrivacyProfilePersistence get() {
    return newInstance(databaseProvider.get());
  }

  public static RoomArc4PrivacyProfilePersistence_Factory create(
      Provider<LinkdDatabase> databaseProvider) {
    return new RoomArc4PrivacyProfilePersistence_Factory(databaseProvider);
  }

  public static RoomArc4PrivacyProfilePersistence newInstance(LinkdDatabase database) {
    return new RoomArc4PrivacyProfilePersistence(database);
  }
}
