/*
 * One Room row per diagnostic reading, keyed by a string id, with mostly nullable readings; the
 * Instant timestamp goes through LinkdTypeConverters and is indexed for newest-first queries.
 */
package com.selsatia.dmr.core.database

import androidx.room.Index
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import java.time.Instant

@Entity(tableName = "diagnostic_snapshots", indices = [Index("timestamp")])
@TypeConverters(LinkdTypeConverters::class)
data class DiagnosticSnapshotEntity(
    @PrimaryKey val id: String,
    val timestamp: Instant,
    val moduleState: String,
    val firmwareVersion: String?,
    val temperature: Double?,
    val battery: Int?,
    val rssi: Int?,
    val ber: Double?,
    val lastErrorCode: String?,
    val lastErrorMessage: String?,
)
