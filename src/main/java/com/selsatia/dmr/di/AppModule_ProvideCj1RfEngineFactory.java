/*
 * Builds Cj1RfEngine from three inputs: a RadioController, the LinkdDatabase and a Cj1PttSession.
 * Each is fetched from its provider on every get() and passed to AppModule.INSTANCE. The PTT
 * session arrives as the Cj1PttSession type, so the engine receives whatever that binding yields,
 * together with the database shared by the other database-backed bindings here.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.core.database.LinkdDatabase;
import com.selsatia.dmr.engine.cj1.Cj1PttSession;
import com.selsatia.dmr.engine.cj1.Cj1RfEngine;
import com.selsatia.dmr.radio.api.RadioController;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideCj1RfEngineFactory implements Factory<Cj1RfEngine> {
  private final Provider<RadioController> controllerProvider;

  private final Provider<LinkdDatabase> databaseProvider;

  private final Provider<Cj1PttSession> pttSessionProvider;

  private AppModule_ProvideCj1RfEngineFactory(Provider<RadioController> controllerProvider,
      Provider<LinkdDatabase> databaseProvider, Provider<Cj1PttSession> pttSessionProvider) {
    this.controllerProvider = controllerProvider;
    this.databaseProvider = databaseProvider;
    this.pttSessionProvider = pttSessionProvider;
  }

  @Override
  public Cj1RfEngine get() {
    // The providers are read left to right, so the controller is obtained before the database and
    // the session. A throw from any of them aborts creation of the engine.
    return provideCj1RfEngine(controllerProvider.get(), databaseProvider.get(), pttSessionProvider.get());
  }

  public static AppModule_ProvideCj1RfEngineFactory create(
      Provider<RadioController> controllerProvider, Provider<LinkdDatabase> databaseProvider,
      Provider<Cj1PttSession> pttSessionProvider) {
    return new AppModule_ProvideCj1RfEngineFactory(controllerProvider, databaseProvider, pttSessionProvider);
  }

  public static Cj1RfEngine provideCj1RfEngine(RadioController controller, LinkdDatabase database,
      Cj1PttSession pttSession) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCj1RfEngine(controller, database, pttSession));
  }
}
