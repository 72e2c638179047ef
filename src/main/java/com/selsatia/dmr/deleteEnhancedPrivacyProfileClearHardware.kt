/*
 * Profile-deletion step that delegates hardware clearing to clearEnhancedPrivacyHardwareLocked.
 */
package com.selsatia.dmr

internal suspend fun AppViewModel.deleteEnhancedPrivacyProfileClearHardware() {
    clearEnhancedPrivacyHardwareLocked()
}
