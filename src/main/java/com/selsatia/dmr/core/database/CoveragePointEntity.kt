/*
 * Stores one location-tagged signal sample taken on a channel, with the power level in use.
 */
package com.selsatia.dmr.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.selsatia.dmr.core.model.PowerLevel
import java.time.Instant

/**
 * The timestamp and channelId indexes serve the per-channel lookup ordered by time. rssi and ber
 * may be null.
 */
@Entity(tableName = "coverage_points", indices = [Index("timestamp"), Index("channelId")])
data class CoveragePointEntity(
    @PrimaryKey val id: String,
    val timestamp: Instant,
    val channelId: String,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val rssi: Int?,
    val ber: Double?,
    val power: PowerLevel,
)
