/*
 * Forwards the transmit-intent epoch to the enhanced-privacy fail-closed handler after channel
 * selection.
 */
package com.selsatia.dmr

internal suspend fun AppViewModel.failClosedAfterSelectChannelPrimary(transmitIntentEpoch: Long) {
    failClosedEnhancedPrivacyAfterApplyFailure(transmitIntentEpoch)
}
