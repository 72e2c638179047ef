/*
 * Room row describing one mesh route for a talkgroup, keyed by routeId, with source node,
 * destination list, hop count, primary flag, quality score, epoch and expiry.
 */
package com.selsatia.dmr.core.database

import androidx.room.Index
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant

/**
 * The expiresAt index serves the expiry filter and delete in MeshRouteDao.
 */
@Entity(tableName = "mesh_routes", indices = [Index("expiresAt")])
data class MeshRouteEntity(
    @PrimaryKey val routeId: String,
    @ColumnInfo(index = true) val talkgroupId: Int,
    val sourceNode: String,
    val destinationSet: List<String>,
    val hopCount: Int,
    val primary: Boolean,
    val qualityScore: Double,
    val routeEpoch: Long,
    val expiresAt: Instant,
    val authenticationEvidenceId: String,
)
