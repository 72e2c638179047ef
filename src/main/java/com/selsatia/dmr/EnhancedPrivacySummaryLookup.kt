/*
 * Finds a privacy profile summary by id. One fixed id goes through legacy adoption, which first
 * requires privacy metadata authorization. A null result from either path throws
 * IllegalArgumentException.
 */
package com.selsatia.dmr

import kotlinx.coroutines.CoroutineScope

internal class EnhancedPrivacySummaryLookup(
    private val profileId: String,
    private val model: AppViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) =
        (if (profileId == "owner-test-cj1-v012-arc4") {
            check(model.privacyMetadataAuthorization.isAuthorized()) {
                "Unlock privacy controls once to adopt the previously saved key."
            }
            model.arc4PrivacyProfileStore.adoptLegacyOwnerTestProfile("0.2.63-cj1-public-beta")
        } else {
            model.arc4PrivacyProfileStore.readSummary(profileId)
        }) ?: throw IllegalArgumentException("The channel's Enhanced Privacy key no longer exists.")
}
