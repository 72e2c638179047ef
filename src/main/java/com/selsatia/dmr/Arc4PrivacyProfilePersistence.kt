/*
 * Declares suspending privacy profile storage: reading all or by id, upserting, and deletion split
 * into staging and finalizing calls.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.PrivacyProfile

interface Arc4PrivacyProfilePersistence {
    suspend fun getAll(): List<PrivacyProfile>

    suspend fun get(profileId: String): PrivacyProfile?

    suspend fun upsert(profile: PrivacyProfile)

    suspend fun stageDeleteAndDetachReferences(profileId: String, deletionTombstone: PrivacyProfile)

    suspend fun finalizeDelete(profileId: String)
}
