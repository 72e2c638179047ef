/*
 * Supplies RadioCueController to Dagger. get reads a Context from the provider captured at create
 * and passes it to the constructor, so each get builds a new controller.
 */
package com.selsatia.dmr.audio;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RadioCueController_Factory implements Factory<RadioCueController> {
  private final Provider<Context> contextProvider;

  private RadioCueController_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RadioCueController get() {
    // The Context is fetched on each call rather than stored by the factory.
    return newInstance(contextProvider.get());
  }

  public static RadioCueController_Factory create(Provider<Context> contextProvider) {
    return new RadioCueController_Factory(contextProvider);
  }

  public static RadioCueController newInstance(Context context) {
    return new RadioCueController(context);
  }
}
