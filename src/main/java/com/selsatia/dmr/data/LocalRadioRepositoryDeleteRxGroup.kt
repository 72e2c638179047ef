/*
 * Clears the rx group list from each channel in the current channel snapshot, then deletes the
 * list itself.
 */
package com.selsatia.dmr.data

import kotlinx.coroutines.flow.first

internal suspend fun LocalRadioRepository.deleteRxGroupWithChannels(id: String) {
    database.channelDao().observeAll().first()
        .filter { it.rxGroupListId == id }
        .forEach { channel ->
            database.channelDao().upsert(channel.copy(rxGroupListId = null))
        }
    database.rxGroupListDao().delete(id)
}
