/*
 * Reads and writes radio_profiles rows through Room: observeAll streams every profile as a Flow,
 * get and count are one-shot suspend queries, upsert replaces any row with the same id, and
 * clearPrivacyProfile detaches a privacy profile from every row using it.
 */
package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RadioProfileDao {
    @Query("SELECT * FROM radio_profiles ORDER BY updatedAt DESC")
    fun observeAll(): Flow<List<RadioProfileEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM radio_profiles WHERE id = :id LIMIT 1")
    suspend fun get(id: String): RadioProfileEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(profile: RadioProfileEntity)

    /** Clears the privacy profile reference from every radio profile that uses it. */
    @Query("UPDATE radio_profiles SET privacyProfileId = NULL WHERE privacyProfileId = :profileId")
    suspend fun clearPrivacyProfile(profileId: String)

    @Query("SELECT COUNT(*) FROM radio_profiles")
    suspend fun count(): Int
}
