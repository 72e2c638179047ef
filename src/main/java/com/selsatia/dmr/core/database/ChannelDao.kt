/*
 * Room data access for the channels table: two queries return Flows of channels ordered by
 * position, one across all zones grouped by zone and one for a single zone. Single lookups are by
 * id. Inserts replace any row whose key already exists. The updates change the favorite flag or
 * drop a privacy profile link.
 */
package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.time.Instant
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelDao {
    @Query("SELECT * FROM channels ORDER BY zoneId, position")
    fun observeAll(): Flow<List<ChannelEntity>>

    @Query("SELECT * FROM channels WHERE zoneId = :zoneId ORDER BY position")
    fun observeByZone(zoneId: String): Flow<List<ChannelEntity>>

    @Query("SELECT * FROM channels WHERE id = :id")
    suspend fun get(id: String): ChannelEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(channel: ChannelEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(channels: List<ChannelEntity>)

    /**
     * Returns the number of rows changed, so 0 means no channel has that id; a null updatedAt is
     * written as NULL.
     */
    @Query("UPDATE channels SET favorite = :favorite, updatedAt = :updatedAt WHERE id = :id")
    suspend fun setFavorite(id: String, favorite: Boolean, updatedAt: Instant?): Int

    @Query("DELETE FROM channels WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Unlinks every channel using the profile without deleting any channel.
     */
    @Query("UPDATE channels SET privacyProfileId = NULL WHERE privacyProfileId = :profileId")
    suspend fun clearPrivacyProfile(profileId: String)
}
