/*
 * Reads talkgroups ordered by talkgroup number, emitting the whole list again on each change, or
 * looks one up by row id or talkgroup number, returning null when none matches, and writes with
 * REPLACE.
 */
package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TalkgroupDao {
    @Query("SELECT * FROM talkgroups ORDER BY talkgroupId")
    fun observeAll(): Flow<List<TalkgroupEntity>>

    @Query("SELECT * FROM talkgroups WHERE id = :id")
    suspend fun get(id: String): TalkgroupEntity?

    @Query("SELECT * FROM talkgroups WHERE talkgroupId = :talkgroupId LIMIT 1")
    suspend fun getByTalkgroupId(talkgroupId: Int): TalkgroupEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(talkgroup: TalkgroupEntity)

    /**
     * Deleting an id that has no row changes nothing.
     */
    @Query("DELETE FROM talkgroups WHERE id = :id")
    suspend fun delete(id: String)
}
