/*
 * Fail-closed deletion step; passes transmitIntentEpoch unchanged to
 * failClosedEnhancedPrivacyAfterApplyFailure.
 */
package com.selsatia.dmr

internal suspend fun AppViewModel.deleteEnhancedPrivacyProfileFailClosedFirst(transmitIntentEpoch: Long) {
    failClosedEnhancedPrivacyAfterApplyFailure(transmitIntentEpoch)
}
