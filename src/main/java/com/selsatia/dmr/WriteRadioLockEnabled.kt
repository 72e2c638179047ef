/*
 * Stores the radio lock flag as a boolean under AppViewModel.RADIO_LOCK_ENABLED.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeRadioLockEnabled(enabled: Boolean) {
    set(AppViewModel.RADIO_LOCK_ENABLED, enabled)
}
