/*
 * Reads and writes coverage samples: one query streams a channel's points newest first, and insert
 * adds or overwrites a single point.
 */
package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CoverageDao {
    /**
     * Re-emits whenever the table changes; an unknown channelId yields an empty list.
     */
    @Query("select * from coverage_points where channelId = :channelId order by timestamp desc")
    fun observeForChannel(channelId: String): Flow<List<CoveragePointEntity>>

    /**
     * A point whose id already exists replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(point: CoveragePointEntity)
}
