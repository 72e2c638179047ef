/*
 * Same forwarding as the primary variant, but private to this file.
 */
package com.selsatia.dmr

private suspend fun AppViewModel.failClosedAfterSelectChannelSecondary(transmitIntentEpoch: Long) {
    failClosedEnhancedPrivacyAfterApplyFailure(transmitIntentEpoch)
}
