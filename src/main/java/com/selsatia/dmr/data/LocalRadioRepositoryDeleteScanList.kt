/*
 * Clears the scan list from each channel in the current channel snapshot, then deletes the scan
 * list itself.
 */
package com.selsatia.dmr.data

import kotlinx.coroutines.flow.first

internal suspend fun LocalRadioRepository.deleteScanListWithChannels(id: String) {
    database.channelDao().observeAll().first()
        .filter { it.scanListId == id }
        .forEach { channel ->
            database.channelDao().upsert(channel.copy(scanListId = null))
        }
    database.scanListDao().delete(id)
}
