package com.selsatia.dmr.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.selsatia.dmr.core.model.CallType
import java.time.Instant

/**
 * The (channelId, timestamp) index serves per-channel queries that sort or filter by time, and
 * Room needs a type converter registered for Instant columns.
 */
@Entity(
    tableName = "radio_event_log",
    indices = [Index(value = ["timestamp"]), Index(value = ["channelId"])]
)
data class RadioEventEntity(
    @PrimaryKey val id: String,
    val timestamp: Instant,
    val channelId: String?,
    val eventType: String,
    val sourceId: Int?,
    /** Resolved caller display at record time; null when none was recorded. */
    val resolvedSourceName: String?,
    /** Whether the caller matched a saved contact; null when not applicable. */
    val sourceWasSaved: Boolean?,
    @ColumnInfo(defaultValue = "'CJ1_RF'") val transport: String,
    val targetId: Int?,
    val callType: CallType?,
    val talkgroup: Int?,
    val slot: Int?,
    val colorCode: Int?,
    val rssi: Int?,
    val ber: Double?,
    val durationMs: Long?,
    val privacyDetected: Boolean,
    val relayRegion: String?,
    val hopCount: Int?
)
