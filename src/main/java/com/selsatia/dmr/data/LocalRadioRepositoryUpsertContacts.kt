/*
 * Validates a contact batch and bulk-upserts it, deferred inside a suspend lambda that the caller
 * invokes.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.toEntity
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.RadioValidation

/**
 * Nothing runs until the lambda is invoked, and all checks come before the write, so a repeated
 * call-type and DMR ID pair throws with nothing stored.
 */
fun LocalRadioRepository.upsertContactsBlock(contacts: List<Contact>): suspend () -> Unit = {
    contacts.forEach { requireValid(RadioValidation.contact(it), "Invalid contact '${it.name}'") }
    require(contacts.map { it.callType to it.dmrId }.distinct().size == contacts.size) {
        "Imported contacts contain duplicate DMR ID and call-type pairs."
    }
    database.contactDao().upsertAll(contacts.map { it.toEntity() })
}
