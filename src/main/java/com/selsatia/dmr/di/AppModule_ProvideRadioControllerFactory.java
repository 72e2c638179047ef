/*
 * Builds the RadioController from four parts: a Cj1HardwareTransport, a Cj1VoiceBridge, the
 * LinkdDatabase and an OwnerTestCj1PrivacyLabStore. The four Providers are fixed at create() time.
 * Each get() call resolves all four afresh and passes them, in the same order, to
 * provideRadioController. That method delegates to AppModule.INSTANCE and turns a null result into
 * a NullPointerException.
 */
package com.selsatia.dmr.di;

import com.selsatia.dmr.OwnerTestCj1PrivacyLabStore;
import com.selsatia.dmr.core.database.LinkdDatabase;
import com.selsatia.dmr.radio.api.RadioController;
import com.selsatia.dmr.radio.cj1.Cj1HardwareTransport;
import com.selsatia.dmr.radio.cj1.Cj1VoiceBridge;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideRadioControllerFactory implements Factory<RadioController> {
  /**
   * Providers are kept instead of values, so none of the four dependencies is resolved until get()
   * runs.
   */
  private final Provider<Cj1HardwareTransport> transportProvider;

  private final Provider<Cj1VoiceBridge> voiceBridgeProvider;

  private final Provider<LinkdDatabase> databaseProvider;

  private final Provider<OwnerTestCj1PrivacyLabStore> ownerTestCj1PrivacyLabStoreProvider;

  private AppModule_ProvideRadioControllerFactory(Provider<Cj1HardwareTransport> transportProvider,
      Provider<Cj1VoiceBridge> voiceBridgeProvider, Provider<LinkdDatabase> databaseProvider,
      Provider<OwnerTestCj1PrivacyLabStore> ownerTestCj1PrivacyLabStoreProvider) {
    this.transportProvider = transportProvider;
    this.voiceBridgeProvider = voiceBridgeProvider;
    this.databaseProvider = databaseProvider;
    this.ownerTestCj1PrivacyLabStoreProvider = ownerTestCj1PrivacyLabStoreProvider;
  }

  @Override
  public RadioController get() {
    // Java evaluates these arguments left to right, so the transport is resolved first and the
    // privacy lab store last. A provider that throws stops the ones after it from being resolved.
    return provideRadioController(transportProvider.get(), voiceBridgeProvider.get(), databaseProvider.get(), ownerTestCj1PrivacyLabStoreProvider.get());
  }

  public static AppModule_ProvideRadioControllerFactory create(
      Provider<Cj1HardwareTransport> transportProvider,
      Provider<Cj1VoiceBridge> voiceBridgeProvider, Provider<LinkdDatabase> databaseProvider,
      Provider<OwnerTestCj1PrivacyLabStore> ownerTestCj1PrivacyLabStoreProvider) {
    return new AppModule_ProvideRadioControllerFactory(transportProvider, voiceBridgeProvider, databaseProvider, ownerTestCj1PrivacyLabStoreProvider);
  }

  public static RadioController provideRadioController(Cj1HardwareTransport transport,
      Cj1VoiceBridge voiceBridge, LinkdDatabase database,
      OwnerTestCj1PrivacyLabStore ownerTestCj1PrivacyLabStore) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRadioController(transport, voiceBridge, database, ownerTestCj1PrivacyLabStore));
  }
}
