/*
 * Second fail-closed deletion step; its body matches the first, forwarding the same epoch.
 */
package com.selsatia.dmr

internal suspend fun AppViewModel.deleteEnhancedPrivacyProfileFailClosedSecond(transmitIntentEpoch: Long) {
    failClosedEnhancedPrivacyAfterApplyFailure(transmitIntentEpoch)
}
