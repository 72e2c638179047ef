package com.selsatia.dmr

/** Resets the runtime once local data deletion has completed. */
internal class LocalDataDeletionResetRuntime(
  private val receiver: AppViewModel,
) {
  suspend operator fun invoke() {
    // Delegates to the view model, and any exception reaches the caller.
    receiver.resetRuntimeAfterLocalDataDeletion()
  }
}
