/*
 * Hands off to clearEnhancedPrivacyHardwareLocked and adds no work of its own.
 */
package com.selsatia.dmr

internal suspend fun AppViewModel.clearEnhancedPrivacyHardware() {
    clearEnhancedPrivacyHardwareLocked()
}
