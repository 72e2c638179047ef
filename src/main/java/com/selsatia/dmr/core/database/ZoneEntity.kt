/*
 * Zone rows keyed by id; no index is declared on position, so its uniqueness rests on ZoneDao
 * callers.
 */
package com.selsatia.dmr.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.Instant

@Entity(
    tableName = "zones",
)
data class ZoneEntity(
    @PrimaryKey val id: String,
    val name: String,
    val position: Int,
    val defaultChannelId: String?,
    val createdAt: Instant,
    val updatedAt: Instant
)
