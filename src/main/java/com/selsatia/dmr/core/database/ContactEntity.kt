/*
 * Defines the Room row for a contact. The column defaults fill alias, notes, source and allowed
 * types at the SQL level, while the Kotlin defaults fill them when the entity is built in code.
 */
package com.selsatia.dmr.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.ContactSource
import java.time.Instant

/**
 * The unique index on dmrId plus callType lets one DMR ID appear once per call type, so a second
 * row with the same pair violates the index even when its id differs. allowedCallTypes defaults in
 * Kotlin to a set holding only callType.
 */
@Entity(tableName = "contacts", indices = [Index(value = ["dmrId", "callType"], unique = true)])
data class ContactEntity(
    @PrimaryKey val id: String,
    val name: String,
    val dmrId: Int,
    val callType: CallType,
    val favorite: Boolean,
    val createdAt: Instant,
    val updatedAt: Instant,
    @ColumnInfo(defaultValue = "''") val alias: String = "",
    @ColumnInfo(defaultValue = "''") val notes: String = "",
    @ColumnInfo(defaultValue = "'LOCAL'") val source: ContactSource = ContactSource.LOCAL,
    @ColumnInfo(defaultValue = "''") val allowedCallTypes: Set<CallType> = setOf(callType),
)
