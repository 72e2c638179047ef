package com.selsatia.dmr

/** Clears all local data held by the radio repository. */
internal suspend fun AppViewModel.clearLocalRadioData() {
  // Verification afterwards requires every user Room table to have no rows.
  repository.clearAllLocalData()
}
