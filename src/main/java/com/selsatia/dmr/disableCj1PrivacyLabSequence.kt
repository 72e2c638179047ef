/*
 * Disables the owner-test privacy lab: the store prepares, the controller drops its privacy
 * material, then the store clears.
 */
package com.selsatia.dmr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.disableCj1PrivacyLabSequence() {
    requireCj1PrivacyLabReadyForOwnerTest(false)
    withContext(Dispatchers.IO) {
        ownerTestCj1PrivacyLabStore.prepareDisable()
    }
    // If the controller fails, getOrThrow throws here, so the store is not cleared.
    controller.applyPrivacyMaterial(null).getOrThrow()
    withContext(Dispatchers.IO) {
        ownerTestCj1PrivacyLabStore.clearAfterSuccessfulHardwareDisable()
    }
}
