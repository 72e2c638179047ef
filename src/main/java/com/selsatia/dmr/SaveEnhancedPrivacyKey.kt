/*
 * Saves the key through arc4PrivacyProfileStore.saveAndClear on the IO dispatcher. It then sets
 * keySaved so the caller can tell the save completed.
 */
package com.selsatia.dmr

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.saveEnhancedPrivacyKey(
    profileId: String?,
    alias: String,
    keyId: Int,
    ownedKey: ByteArray,
    keySaved: Ref.BooleanRef,
) {
    withContext(Dispatchers.IO) {
        arc4PrivacyProfileStore.saveAndClear(
            profileId,
            alias,
            keyId,
            ownedKey,
            "0.2.63-cj1-public-beta",
        )
        // Reached only if saveAndClear returns without throwing.
        keySaved.element = true
    }
}
