/*
 * Room queries behind nonce replay checks: an insert that skips an already stored nonce, a lookup
 * by nonce and a prune of expired rows.
 */
package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SignedConfigurationNonceDao {
    /**
     * Returns the new row id, or -1 when the nonce already exists and the insert is skipped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun claim(claim: SignedConfigurationNonceEntity): Long

    @Query("SELECT * FROM signed_configuration_nonces WHERE nonce = :nonce")
    suspend fun byNonce(nonce: String): SignedConfigurationNonceEntity?

    @Query("DELETE FROM signed_configuration_nonces WHERE expiresAtMs <= :nowMs")
    suspend fun pruneExpired(nowMs: Long): Int
}
