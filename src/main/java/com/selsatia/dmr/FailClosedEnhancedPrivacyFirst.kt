/*
 * Passes only the claim's epoch on to failClosedEnhancedPrivacyAfterApplyFailure; other claim
 * fields are unused.
 */
package com.selsatia.dmr

internal suspend fun AppViewModel.failClosedEnhancedPrivacyFirst(claim: Cj1PrivacyMutationClaim) {
    failClosedEnhancedPrivacyAfterApplyFailure(claim.epoch)
}
