/*
 * Imports contacts from CSV text, merges rows with stored contacts on call type and DMR id,
 * upserts them, and emits a success or rejection message.
 */
package com.selsatia.dmr

import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.data.ContactCsvCodec
import java.time.Instant

internal suspend fun AppViewModel.runContactsCsvImport(text: String) {
    // An exception from decoding or upserting becomes the rejection message and is not rethrown.
    runCatching {
        val parsedContacts = ContactCsvCodec.decode(text)
        // If stored contacts share a key, associateBy keeps the last one.
        val existing = contacts.value.associateBy { it.callType to it.dmrId }
        val importedAt = Instant.now()
        // Contacts already stored under the same call type and DMR id keep their id and creation time.
        val mergedContacts = parsedContacts.map { contact ->
            val match = existing[contact.callType to contact.dmrId]
            if (match != null) {
                contact.copy(id = match.id, createdAt = match.createdAt, updatedAt = importedAt)
            } else contact
        }
        repository.upsertContacts(mergedContacts)
        // Counts new and matched rows alike, so 3 rows with 1 match report 3.
        mergedContacts.size
    }.onSuccess { importedCount ->
        mutableMessages.emit("$importedCount contacts imported locally.")
    }.onFailure { throwable ->
        mutableMessages.emit("Contact import rejected: ${safeMessage(throwable)}")
    }
}
