package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.toEntity
import com.selsatia.dmr.core.model.RadioValidation
import com.selsatia.dmr.core.model.ScanList
import kotlinx.coroutines.flow.first

internal suspend fun LocalRadioRepository.upsertScanList(scanList: ScanList) {
    // Reads one snapshot of all channels; its ids feed validation, and the same list drives the
    // detach step below.
    val channels = database.channelDao().observeAll().first()
    requireValid(
        RadioValidation.scanList(scanList, channels.mapTo(HashSet()) { it.id }),
        "Invalid scan list '${scanList.name}'",
    )
    // Detach channels that still point at this scan list but are no longer among its members.
    channels
        .filter { it.scanListId == scanList.id && it.id !in scanList.channelIds }
        .forEach { database.channelDao().upsert(it.copy(scanListId = null)) }
    // Written last, after stale channel links have been cleared.
    database.scanListDao().upsert(scanList.toEntity())
}
