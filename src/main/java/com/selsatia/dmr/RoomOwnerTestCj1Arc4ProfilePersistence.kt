/*
 * Persists one privacy profile, the owner-test CJ-1 ARC4 profile, under the fixed
 * OwnerTestCj1Arc4ProfileStore.PROFILE_ID, so get, upsert and delete all address the same row.
 * Delete removes only that row and clears no references to it.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.database.LinkdDatabase
import com.selsatia.dmr.core.database.toEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.PrivacyProfile
import javax.inject.Inject

/** The single owner-test CJ-1 ARC4 profile, stored under its fixed id in privacy_profiles. */
internal class RoomOwnerTestCj1Arc4ProfilePersistence @Inject constructor(
    private val database: LinkdDatabase,
) : OwnerTestCj1Arc4ProfilePersistence {
    override suspend fun get(): PrivacyProfile? =
        database.privacyProfileDao().get(OwnerTestCj1Arc4ProfileStore.PROFILE_ID)?.toModel()

    override suspend fun upsert(profile: PrivacyProfile) {
        // A profile with any other id throws IllegalArgumentException and nothing is written.
        require(profile.id == OwnerTestCj1Arc4ProfileStore.PROFILE_ID)
        database.privacyProfileDao().upsert(profile.toEntity())
    }

    override suspend fun delete() {
        database.privacyProfileDao().delete(OwnerTestCj1Arc4ProfileStore.PROFILE_ID)
    }
}
