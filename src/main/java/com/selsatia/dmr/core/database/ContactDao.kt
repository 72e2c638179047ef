/*
 * Room data access for contacts. Reads are all contacts as a Flow sorted by name, or a single
 * contact by id. Writes are replace-on-conflict inserts and delete by id.
 */
package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.selsatia.dmr.core.model.CallType
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    @Query("SELECT * FROM contacts ORDER BY name ASC")
    fun observeAll(): Flow<List<ContactEntity>>

    /**
     * Returns null when no contact has this id.
     */
    @Query("SELECT * FROM contacts WHERE id = :id")
    suspend fun get(id: String): ContactEntity?

    @Query("SELECT * FROM contacts WHERE dmrId = :dmrId AND callType = :callType LIMIT 1")
    suspend fun getByDmrIdAndCallType(dmrId: Int, callType: CallType): ContactEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(contact: ContactEntity)

    /**
     * A contact whose key already exists is replaced as a whole row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(contacts: List<ContactEntity>)

    @Query("DELETE FROM contacts WHERE id = :id")
    suspend fun delete(id: String)
}
