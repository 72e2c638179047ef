/*
 * Room access to privacy profiles: read them all as a live Flow or once, fetch one by id, upsert,
 * and delete by id.
 */
package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PrivacyProfileDao {
    /**
     * The Flow emits the whole name-sorted list again each time Room sees the table change.
     */
    @Query("SELECT * FROM privacy_profiles ORDER BY name ASC")
    fun observeAll(): Flow<List<PrivacyProfileEntity>>

    @Query("SELECT * FROM privacy_profiles ORDER BY name ASC")
    suspend fun getAll(): List<PrivacyProfileEntity>

    /**
     * Returns null when no profile has this id.
     */
    @Query("SELECT * FROM privacy_profiles WHERE id = :id")
    suspend fun get(id: String): PrivacyProfileEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(profile: PrivacyProfileEntity)

    /**
     * Deleting an unknown id changes no rows and raises no error.
     */
    @Query("DELETE FROM privacy_profiles WHERE id = :id")
    suspend fun delete(id: String)
}
