/*
 * Supplies ChannelAnnouncementController to Dagger. Each get takes a Context from the provider
 * captured by create and constructs a new controller with it, keeping no instance between calls.
 */
package com.selsatia.dmr.audio;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ChannelAnnouncementController_Factory implements Factory<ChannelAnnouncementController> {
  private final Provider<Context> contextProvider;

  private ChannelAnnouncementController_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ChannelAnnouncementController get() {
    // The Context is resolved at call time, not when the factory is created.
    return newInstance(contextProvider.get());
  }

  public static ChannelAnnouncementController_Factory create(Provider<Context> contextProvider) {
    return new ChannelAnnouncementController_Factory(contextProvider);
  }

  public static ChannelAnnouncementController newInstance(Context context) {
    return new ChannelAnnouncementController(context);
  }
}
