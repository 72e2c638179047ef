/*
 * Room access to rx group lists: a name-ordered Flow of all rows, lookup by id, upsert of one or
 * many rows, and delete by id.
 */
package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface RxGroupListDao {
    @Query("SELECT * FROM rx_group_lists ORDER BY name")
    fun observeAll(): Flow<List<RxGroupListEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM rx_group_lists WHERE id = :id")
    suspend fun get(id: String): RxGroupListEntity?

    @Upsert
    suspend fun upsert(group: RxGroupListEntity)

    @Upsert
    suspend fun upsertAll(groups: List<RxGroupListEntity>)

    /**
     * Deleting an unknown id changes nothing.
     */
    @Query("DELETE FROM rx_group_lists WHERE id = :id")
    suspend fun delete(id: String)
}
