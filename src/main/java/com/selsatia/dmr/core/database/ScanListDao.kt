/*
 * Room access to scan lists: a name-ordered Flow of all rows, lookup by id, upsert of one or many
 * rows, and delete by id.
 */
package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ScanListDao {
    @Query("SELECT * FROM scan_lists ORDER BY name")
    fun observeAll(): Flow<List<ScanListEntity>>

    @Query("SELECT * FROM scan_lists WHERE id = :id")
    suspend fun get(id: String): ScanListEntity?

    @Upsert
    suspend fun upsert(scanList: ScanListEntity)

    /**
     * Inserts new ids and replaces rows whose id already exists.
     */
    @Upsert
    suspend fun upsertAll(scanLists: List<ScanListEntity>)

    @Query("DELETE FROM scan_lists WHERE id = :id")
    suspend fun delete(id: String)
}
