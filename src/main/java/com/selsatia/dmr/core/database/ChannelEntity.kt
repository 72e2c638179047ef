/*
 * Room entity for one radio channel, stored in the "channels" table and owned by a zone row
 * through zoneId. Each channel has shared radio settings, nullable digital-mode settings, nullable
 * analog tone settings, and limit, scan and timestamp fields in the same row.
 */
package com.selsatia.dmr.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.selsatia.dmr.core.model.AdmitCriteria
import com.selsatia.dmr.core.model.Bandwidth
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.ChannelMode
import com.selsatia.dmr.core.model.PowerLevel
import com.selsatia.dmr.core.model.RadioMode
import java.time.Instant

/**
 * Deleting a zone cascades to its channels. The unique (zoneId, position) index stops two channels
 * in one zone from sharing a position, so an insert or move that reuses one fails with a
 * constraint error. The contactId and scanListId indexes back lookups by those columns.
 */
@Entity(
    tableName = "channels",
    foreignKeys = [ForeignKey(entity = ZoneEntity::class, parentColumns = ["id"], childColumns = ["zoneId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("zoneId"), Index(value = ["zoneId", "position"], unique = true), Index("contactId"), Index("scanListId")],
)
/**
 * ColumnInfo defaultValue sets the SQL column default for rows written without these columns, such
 * as during a migration, while the Kotlin defaults cover constructor calls. The Instant fields
 * need a registered Room type converter.
 */
data class ChannelEntity(
    @PrimaryKey val id: String,
    val zoneId: String,
    val name: String,
    val position: Int,
    // Common
    val mode: RadioMode,
    val rxFrequencyHz: Long,
    val txFrequencyHz: Long,
    val receiveOnly: Boolean,
    val bandwidth: Bandwidth,
    val power: PowerLevel,
    // Digital
    val colorCode: Int?,
    val receiveTimeSlot: Int?,
    val transmitTimeSlot: Int?,
    val radioProfileId: String?,
    val contactId: String?,
    val rxGroupListId: String?,
    val callType: CallType?,
    @ColumnInfo(defaultValue = "''") val talkerAlias: String = "",
    val emergencyProfileId: String?,
    // Analog
    val analogRxToneType: String?,
    val analogRxToneValue: String?,
    val analogTxToneType: String?,
    val analogTxToneValue: String?,
    @ColumnInfo(defaultValue = "5") val analogSquelch: Int = 5,
    @ColumnInfo(defaultValue = "0") val analogMonitorEnabled: Boolean = false,
    // Scanning / privacy
    val scanListId: String?,
    val privacyProfileId: String?,
    // Limits
    val admitCriteria: AdmitCriteria,
    val busyChannelLockout: Boolean,
    val timeoutSeconds: Int,
    val timeoutPreAlertSeconds: Int,
    val channelMode: ChannelMode,
    val gpsLoggingEnabled: Boolean,
    val recordingEnabled: Boolean,
    val favorite: Boolean,
    // Meta
    val createdAt: Instant,
    val updatedAt: Instant,
)
