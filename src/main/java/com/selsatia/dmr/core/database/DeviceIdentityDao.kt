/*
 * Keeps device identity rows and selects one of them. Writes and deletes maintain the table, and a
 * prune removes expired or revoked rows. Two flows each take the row with the lowest id: one only
 * among valid, recently checked rows, the other among all rows.
 */
package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.time.Instant
import kotlinx.coroutines.flow.Flow

@Dao
interface DeviceIdentityDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(identity: DeviceIdentityEntity)

    @Query("SELECT * FROM device_identities WHERE id = :id")
    suspend fun get(id: String): DeviceIdentityEntity?

    @Query("DELETE FROM device_identities WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * A row expiring exactly at now counts as expired, matching the strict expiresAt > now in
     * observeCurrent.
     */
    @Query("DELETE FROM device_identities WHERE revoked = 1 OR expiresAt <= :now")
    suspend fun deleteExpiredOrRevoked(now: Instant)

    /**
     * now is bound once, so the query re-runs only on table changes, not as time passes. For
     * example, a row with expiresAt 10:00 queried at 09:00 stays emitted after 10:00 until the
     * next write.
     */
    @Query("SELECT * FROM device_identities WHERE revoked = 0 AND expiresAt > :now AND revocationCheckedAt >= :minimumRevocationCheckedAt ORDER BY id LIMIT 1")
    fun observeCurrent(now: Instant, minimumRevocationCheckedAt: Instant): Flow<DeviceIdentityEntity?>

    /**
     * Ignores revocation and expiry, so it can emit a revoked or expired row.
     */
    @Query("SELECT * FROM device_identities ORDER BY id LIMIT 1")
    fun observeLatest(): Flow<DeviceIdentityEntity?>
}
