/*
 * Stores ARC4 privacy profiles through Room and maps between model and entity on each call.
 * Deletion happens in two phases: stageDeleteAndDetachReferences writes a tombstone and clears the
 * id from channels and radio profiles, and finalizeDelete later removes the row.
 */
package com.selsatia.dmr

import androidx.room.withTransaction
import com.selsatia.dmr.core.database.LinkdDatabase
import com.selsatia.dmr.core.database.toEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.PrivacyProfile
import javax.inject.Inject

/** ARC4 privacy profiles in the privacy_profiles table. */
class RoomArc4PrivacyProfilePersistence @Inject constructor(
    private val database: LinkdDatabase,
) : Arc4PrivacyProfilePersistence {
    override suspend fun getAll(): List<PrivacyProfile> =
        database.privacyProfileDao().getAll().map { it.toModel() }

    override suspend fun get(profileId: String): PrivacyProfile? =
        database.privacyProfileDao().get(profileId)?.toModel()

    override suspend fun upsert(profile: PrivacyProfile) {
        database.privacyProfileDao().upsert(profile.toEntity())
    }

    /** The tombstone replaces the row and channels and radio profiles drop the reference, together. */
    override suspend fun stageDeleteAndDetachReferences(profileId: String, deletionTombstone: PrivacyProfile) {
        // Throws IllegalArgumentException when the tombstone carries another id, since that would
        // clear references to this profile while its own row stayed unchanged.
        require(deletionTombstone.id == profileId)
        // All three writes share one transaction, so a failure in any of them rolls back the
        // tombstone and both reference clears.
        database.withTransaction {
            database.privacyProfileDao().upsert(deletionTombstone.toEntity())
            database.channelDao().clearPrivacyProfile(profileId)
            database.radioProfileDao().clearPrivacyProfile(profileId)
        }
    }

    /**
     * Removes only the profile row and leaves channel and radio profile references alone; clearing
     * those is the job of the staging step.
     */
    override suspend fun finalizeDelete(profileId: String) {
        database.privacyProfileDao().delete(profileId)
    }
}
