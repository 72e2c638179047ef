/*
 * Deletes a zone by finding its channel ids in one channel snapshot, stripping them from every
 * scan list, then removing the zone row.
 */
package com.selsatia.dmr.data

import kotlinx.coroutines.flow.first

internal suspend fun LocalRadioRepository.deleteZoneWithChannels(zoneId: String) {
    val channelIdsToDelete = database.channelDao().observeAll().first()
        .filter { it.zoneId == zoneId }
        .mapTo(HashSet()) { it.id }

    // Scan lists drop the zone's channels; a scan list left without channels is deleted.
    database.scanListDao().observeAll().first().forEach { scanList ->
        val remainingChannelIds = scanList.channelIds.filterNot(channelIdsToDelete::contains)
        when {
            // A list that was already empty stays; only a list emptied by this delete is removed.
            remainingChannelIds.isEmpty() && scanList.channelIds.isNotEmpty() -> database.scanListDao().delete(scanList.id)
            // Unchanged sizes skip the write; a priority channel no longer in the list becomes
            // null.
            remainingChannelIds.size != scanList.channelIds.size -> {
                database.scanListDao().upsert(
                    scanList.copy(
                        channelIds = remainingChannelIds,
                        priorityOneChannelId = scanList.priorityOneChannelId?.takeIf(remainingChannelIds::contains),
                        priorityTwoChannelId = scanList.priorityTwoChannelId?.takeIf(remainingChannelIds::contains),
                    ),
                )
            }
        }
    }
    database.zoneDao().delete(zoneId)
}
