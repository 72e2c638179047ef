/*
 * Same as the first variant: forwards claim.epoch to failClosedEnhancedPrivacyAfterApplyFailure.
 */
package com.selsatia.dmr

internal suspend fun AppViewModel.failClosedEnhancedPrivacySecond(claim: Cj1PrivacyMutationClaim) {
    failClosedEnhancedPrivacyAfterApplyFailure(claim.epoch)
}
