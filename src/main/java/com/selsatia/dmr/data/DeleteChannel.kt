/*
 * Deletes a channel after clearing every reference to it: scan lists drop its id and any priority
 * slot that names it, and its zone loses it as the default. An unknown id returns with nothing
 * changed.
 */
package com.selsatia.dmr.data

import kotlinx.coroutines.flow.first

suspend fun LocalRadioRepository.deleteChannelRows(id: String) {
    val channel = database.channelDao().get(id) ?: return
    // Remove the channel from every scan list that references it; a list left empty is deleted.
    database.scanListDao().observeAll().first()
        .filter { id in it.channelIds }
        .forEach { scanList ->
            val remaining = scanList.channelIds.filterNot { it == id }
            if (remaining.isEmpty()) database.scanListDao().delete(scanList.id) else database.scanListDao().upsert(
                scanList.copy(
                    channelIds = remaining,
                    priorityOneChannelId = scanList.priorityOneChannelId.takeUnless { it == id },
                    priorityTwoChannelId = scanList.priorityTwoChannelId.takeUnless { it == id },
                ),
            )
        }
    // Only the zone recorded on the fetched channel is checked for the default.
    database.zoneDao().get(channel.zoneId)?.let { zone ->
        if (zone.defaultChannelId == id) database.zoneDao().upsert(zone.copy(defaultChannelId = null))
    }
    // The channel row goes last, once no scan list or zone names it.
    database.channelDao().delete(id)
}
