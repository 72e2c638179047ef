/*
 * Room row marking a provisioning grant as claimed until expiresAt; the index serves queries by
 * expiry time.
 */
package com.selsatia.dmr.core.database

import androidx.room.Index
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import java.time.Instant

@Entity(tableName = "provisioning_grant_claims", indices = [Index("expiresAt")])
@TypeConverters(LinkdTypeConverters::class)
data class ProvisioningGrantClaimEntity(
    @PrimaryKey val grantId: String,
    val expiresAt: Instant,
)
