/*
 * Records whether CJ1 diagnostics are allowed inside a preferences edit.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyCj1DiagnosticsPolicy(enabled: Boolean) {
    this[cj1DiagnosticsAllowedPreference] = enabled
    // Removing the applied config version leaves no applied version recorded after this change.
    remove(cj1AppliedConfigVersionPreference)
}
