package com.selsatia.dmr

/** Suspending step of local data deletion that forces the radio to unkey. */
internal class LocalDataDeletionForceUnkey(
  private val receiver: AppViewModel,
) {
  /**
   * Suspends until the view model finishes unkeying, so later deletion steps can run after it.
   */
  suspend operator fun invoke() = with(receiver) { forceUnkeyForLocalDataDeletion() }
}
