/*
 * Room access to the radio event log: a live newest-first view, inserts, and deletion by type, by
 * age, by count, or of every row.
 */
package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.time.Instant
import kotlinx.coroutines.flow.Flow

@Dao
interface RadioEventDao {
    /**
     * Rows sort by the time julianday parses from timestamp, newest first, capped at limit, which
     * defaults to 500.
     */
    @Query("SELECT * FROM radio_event_log ORDER BY julianday(timestamp) DESC LIMIT :limit")
    fun observeRecent(limit: Int = 500): Flow<List<RadioEventEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(event: RadioEventEntity)

    /** Delete events of specific types. */
    @Query("DELETE FROM radio_event_log WHERE eventType IN (:eventTypes)")
    suspend fun deleteByTypes(eventTypes: List<String>)

    /** Delete events older than [before]. */
    @Query("DELETE FROM radio_event_log WHERE julianday(timestamp) < julianday(:before)")
    suspend fun deleteOlderThan(before: Instant)

    /** Keep only the newest [keep] rows. */
    @Query(
        "DELETE FROM radio_event_log WHERE id NOT IN " +
            "(SELECT id FROM radio_event_log ORDER BY julianday(timestamp) DESC LIMIT :keep)",
    )
    /**
     * The subquery selects the newest keep ids and every other row is deleted; for example, 600
     * rows with keep 500 lose the oldest 100.
     */
    suspend fun pruneToNewest(keep: Int)

    @Query("DELETE FROM radio_event_log")
    suspend fun deleteAll()
}
