/*
 * Talkgroup rows keyed by id. memberPolicy carries a column default, so a row added without that
 * column reads as LOCAL_CONFIGURATION.
 */
package com.selsatia.dmr.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.selsatia.dmr.core.model.TalkgroupAuthorization
import com.selsatia.dmr.core.model.TalkgroupMemberPolicy
import com.selsatia.dmr.core.model.TalkgroupPriority
import com.selsatia.dmr.core.model.TalkgroupPrivacyPolicy
import com.selsatia.dmr.core.model.TalkgroupTransport
import java.time.Instant

/**
 * Because talkgroupId is unique too, a REPLACE upsert with a new id but an existing talkgroupId
 * deletes the older row before inserting.
 */
@Entity(
    tableName = "talkgroups",
    indices = [Index(value = ["talkgroupId"], unique = true)]
)
data class TalkgroupEntity(
    @PrimaryKey val id: String,
    val talkgroupId: Int,
    val name: String,
    val description: String,
    val priority: TalkgroupPriority,
    val emergencyPriority: Boolean,
    val allowedTransports: Set<TalkgroupTransport>,
    @ColumnInfo(defaultValue = "'LOCAL_CONFIGURATION'") val memberPolicy: TalkgroupMemberPolicy,
    val privacyPolicy: TalkgroupPrivacyPolicy,
    val scanEnabled: Boolean,
    val authorization: TalkgroupAuthorization,
    val createdAt: Instant,
    val updatedAt: Instant
)
