package com.selsatia.dmr

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.first

/**
 * Verifies that security data, the privacy lab store, preferences and all user Room tables are
 * empty after local data deletion, failing with an error code otherwise.
 */
internal suspend fun AppViewModel.verifyLocalDataDeletionCleared() {
  // Checks run in order, and the first failure throws, skipping the rest.
  localSecurityDataEraser.verifyErased()
  ownerTestCj1PrivacyLabStore.verifyClearedForLocalDataDeletion()
  val preferences: Preferences = context.linkdPreferences.data.first()
  // check throws IllegalStateException with the error code as its message.
  check(preferences.asMap().isEmpty()) { "LOCAL_DATA_PREFERENCES_RETAINED" }
  check(repository.allUserRoomTablesEmpty()) { "LOCAL_DATA_DATABASE_ROWS_RETAINED" }
}
