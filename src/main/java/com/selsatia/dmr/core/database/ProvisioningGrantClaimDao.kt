/*
 * Records one-time grant claims: claim inserts with IGNORE, so a second claim of the same grantId
 * keeps the old row and returns -1.
 */
package com.selsatia.dmr.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ProvisioningGrantClaimDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun claim(claim: ProvisioningGrantClaimEntity): Long

    @Query("SELECT * FROM provisioning_grant_claims WHERE grantId = :grantId")
    suspend fun get(grantId: String): ProvisioningGrantClaimEntity?
}
