/*
 * Reads, stores and trims diagnostic snapshots in Room, giving a newest-first live feed.
 */
package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DiagnosticDao {
    @Query("SELECT * FROM diagnostic_snapshots ORDER BY timestamp DESC LIMIT :limit")
    fun observeRecent(limit: Int = 100): Flow<List<DiagnosticSnapshotEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(snapshot: DiagnosticSnapshotEntity)

    /**
     * Keeps the keep newest rows by timestamp; keep 0 empties the subquery, so every row is
     * deleted.
     */
    @Query(
        "DELETE FROM diagnostic_snapshots WHERE id NOT IN " +
            "(SELECT id FROM diagnostic_snapshots ORDER BY timestamp DESC LIMIT :keep)",
    )
    suspend fun pruneToNewest(keep: Int)
}
