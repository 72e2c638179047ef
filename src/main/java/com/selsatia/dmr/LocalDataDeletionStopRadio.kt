package com.selsatia.dmr

/** Suspending step of local data deletion that stops the radio. */
internal class LocalDataDeletionStopRadio(
  private val receiver: AppViewModel,
) {
  /**
   * Suspends until the view model stops the radio, so later steps run after it.
   */
  suspend operator fun invoke() = with(receiver) { stopRadioForLocalDataDeletion() }
}
