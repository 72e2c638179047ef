/*
 * A contact with its DMR ID, call type and defaulted metadata.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

data class Contact(
    val id: String,
    val name: String,
    val dmrId: Int,
    val callType: CallType,
    val favorite: Boolean = false,
    val createdAt: Instant = Instant.now(),
    val updatedAt: Instant = Instant.now(),
    val alias: String = "",
    val notes: String = "",
    val source: ContactSource = ContactSource.LOCAL,
    val allowedCallTypes: Set<CallType> = setOf(callType),
)
