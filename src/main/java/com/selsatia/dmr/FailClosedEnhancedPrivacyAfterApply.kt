/*
 * Passes the transmit intent epoch unchanged to failClosedEnhancedPrivacyAfterApplyFailure.
 */
package com.selsatia.dmr

internal suspend fun AppViewModel.failClosedEnhancedPrivacyAfterApply(transmitIntentEpoch: Long) {
    failClosedEnhancedPrivacyAfterApplyFailure(transmitIntentEpoch)
}
