/*
 * Room row for a scan list keyed by id, with its channel ids, two optional priority channels, hold
 * time in milliseconds, resume mode and talkback flag.
 */
package com.selsatia.dmr.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.selsatia.dmr.core.model.ResumeMode

@Entity(tableName = "scan_lists")
data class ScanListEntity(
    @PrimaryKey val id: String,
    val name: String,
    val channelIds: List<String>,
    val priorityOneChannelId: String?,
    val priorityTwoChannelId: String?,
    val holdTimeMs: Long,
    val resumeMode: ResumeMode,
    val talkbackEnabled: Boolean,
)
