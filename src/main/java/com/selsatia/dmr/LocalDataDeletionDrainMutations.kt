package com.selsatia.dmr

/** Suspending step of local data deletion that drains pending local data mutations. */
internal class LocalDataDeletionDrainMutations(
  private val receiver: AppViewModel,
) {
  /**
   * Suspends until pending mutations are drained, so nothing writes during the later clearing
   * steps.
   */
  suspend operator fun invoke() = with(receiver) { drainLocalDataMutations() }
}
