package com.selsatia.dmr.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.ContactSource
import java.time.Instant

/**
 * A contact built without allowedCallTypes allows only its own callType. The name index serves
 * lookups by name.
 */
@Entity(tableName = "contacts", indices = [Index("name")])
data class ContactEntity(
    @PrimaryKey val id: String,
    val name: String,
    val dmrId: Int,
    val callType: CallType,
    val favorite: Boolean,
    val createdAt: Instant,
    val updatedAt: Instant,
    val alias: String = "",
    val notes: String = "",
    val source: ContactSource = ContactSource.LOCAL,
    val allowedCallTypes: Set<CallType> = setOf(callType),
)
