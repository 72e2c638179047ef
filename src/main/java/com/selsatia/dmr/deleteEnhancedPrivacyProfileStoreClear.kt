/*
 * Deletes a privacy profile from arc4PrivacyProfileStore on the IO dispatcher and returns the
 * store's Boolean result.
 */
package com.selsatia.dmr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.deleteEnhancedPrivacyProfileStoreClear(profileId: String): Boolean {
    return withContext(Dispatchers.IO) {
        arc4PrivacyProfileStore.deleteAfterHardwareClear(profileId)
    }
}
