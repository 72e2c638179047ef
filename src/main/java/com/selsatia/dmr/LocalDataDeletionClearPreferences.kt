package com.selsatia.dmr

import androidx.datastore.preferences.core.MutablePreferences

/** Clears every stored preference entry. */
internal fun clearLocalDataPreferences(preferences: MutablePreferences) {
  // Removes every key. Verification afterwards requires the stored preference map to be completely
  // empty.
  preferences.clear()
}
