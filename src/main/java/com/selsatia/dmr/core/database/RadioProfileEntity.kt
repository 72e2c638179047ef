/*
 * Defines one radio_profiles row: identity, callsign, default power, color code and slot, and an
 * optional privacy profile id that RadioProfileDao can reset to null.
 */
package com.selsatia.dmr.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.selsatia.dmr.core.model.PowerLevel
import java.time.Instant

@Entity(tableName = "radio_profiles")
data class RadioProfileEntity(
    @PrimaryKey val id: String,
    val name: String,
    val radioId: Int,
    val callsign: String,
    val defaultPower: PowerLevel,
    val defaultColorCode: Int,
    val defaultSlot: Int,
    val privacyProfileId: String?,
    val createdAt: Instant,
    val updatedAt: Instant
)
