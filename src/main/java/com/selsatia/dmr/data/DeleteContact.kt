/*
 * Deletes a contact only when no channel or RX group list references it, otherwise throwing
 * IllegalArgumentException; each check reads the first emitted snapshot.
 */
package com.selsatia.dmr.data

import kotlinx.coroutines.flow.first

suspend fun LocalRadioRepository.deleteContactRows(id: String) {
    if (database.channelDao().observeAll().first().any { it.contactId == id }) {
        throw IllegalArgumentException("A channel still uses this contact.")
    }
    if (database.rxGroupListDao().observeAll().first().any { id in it.contactIds }) {
        throw IllegalArgumentException("An RX group still uses this contact.")
    }
    database.contactDao().delete(id)
}
