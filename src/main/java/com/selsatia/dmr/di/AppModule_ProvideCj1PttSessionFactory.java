/*
 * Exposes a Cj1PttCoordinatorSession under the Cj1PttSession type. get() fetches the coordinator
 * session, and AppModule.INSTANCE returns the session that consumers receive. Code that asks for
 * Cj1PttSession therefore goes through the coordinator binding, and a null return throws.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.engine.cj1.Cj1PttSession;
import com.selsatia.dmr.ptt.Cj1PttCoordinatorSession;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideCj1PttSessionFactory implements Factory<Cj1PttSession> {
  /**
   * Resolved on each get(). Whether the session is shared depends on its own binding.
   */
  private final Provider<Cj1PttCoordinatorSession> sessionProvider;

  private AppModule_ProvideCj1PttSessionFactory(
      Provider<Cj1PttCoordinatorSession> sessionProvider) {
    this.sessionProvider = sessionProvider;
  }

  @Override
  public Cj1PttSession get() {
    return provideCj1PttSession(sessionProvider.get());
  }

  public static AppModule_ProvideCj1PttSessionFactory create(
      Provider<Cj1PttCoordinatorSession> sessionProvider) {
    return new AppModule_ProvideCj1PttSessionFactory(sessionProvider);
  }

  public static Cj1PttSession provideCj1PttSession(Cj1PttCoordinatorSession session) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCj1PttSession(session));
  }
}
