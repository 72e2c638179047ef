/*
 * Writes the auto-restore flag into mutable preferences under the view model's key.
 */
package com.selsatia.dmr

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.persistEnhancedPrivacyAutoRestoreEnabled(enabled: Boolean) {
    set(AppViewModel.CJ1_ENHANCED_PRIVACY_AUTO_RESTORE, enabled)
}
