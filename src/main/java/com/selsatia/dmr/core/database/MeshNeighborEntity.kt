/*
 * Room entity holding one row per mesh neighbor device, keyed by deviceId, with link measurements,
 * optional battery and temperature readings, power and motion flags, a route score and an expiry
 * time.
 */
package com.selsatia.dmr.core.database

import androidx.room.PrimaryKey
import androidx.room.Index
import androidx.room.ColumnInfo
import androidx.room.Entity
import java.time.Instant

/**
 * lastSeen and expiresAt get separate indexes, and radioId is indexed through its column
 * annotation.
 */
@Entity(tableName = "mesh_neighbors", indices = [Index("lastSeen"), Index("expiresAt")])
data class MeshNeighborEntity(
    @PrimaryKey val deviceId: String,
    @ColumnInfo(index = true) val radioId: Int,
    val lastSeen: Instant,
    val linkType: String,
    val rttMs: Long,
    val packetLossPercent: Double,
    val jitterMs: Long,
    val batteryPercent: Int?,
    val temperatureCelsius: Double?,
    val externalPower: Boolean,
    val moving: Boolean,
    val routeScore: Double,
    val expiresAt: Instant,
    val authenticationEvidenceId: String,
)
