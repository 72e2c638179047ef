/*
 * Passes the epoch unchanged to failClosedEnhancedPrivacyAfterApplyFailure, exactly as the
 * non-Again variant does.
 */
package com.selsatia.dmr

internal suspend fun AppViewModel.failClosedEnhancedPrivacyAfterApplyAgain(transmitIntentEpoch: Long) {
    failClosedEnhancedPrivacyAfterApplyFailure(transmitIntentEpoch)
}
