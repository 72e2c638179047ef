package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.toEntity
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioMode
import kotlinx.coroutines.flow.first

suspend fun LocalRadioRepository.upsertChannel(channel: RadioChannel) {
    // Takes one snapshot of the stored channels. No match means the channel is new and has no
    // previous scan list.
    val existingChannels = database.channelDao().observeAll().first()
    val existingChannel = existingChannels.firstOrNull { it.id == channel.id }
    // The referenced zone, transmit contact and receive group must all exist.
    requireNotNull(database.zoneDao().get(channel.zoneId)) { "The selected channel zone no longer exists." }
    if (channel.mode == RadioMode.DMR_TIER_II) {
        val contact = channel.contactId?.let { database.contactDao().get(it) }
            ?: throw IllegalArgumentException("The selected transmit contact no longer exists.")
        // A DMR Tier II channel must carry a call type; a null one throws IllegalArgumentException
        // here.
        require(contact.callType == requireNotNull(channel.callType)) {
            "The selected contact type does not match the channel call type."
        }
    }
    // A channel without a receive group skips this check.
    channel.rxGroupListId?.let {
        requireNotNull(database.rxGroupListDao().get(it)) { "The selected receive group no longer exists." }
    }

    // Scan list membership is reconciled and persisted before the channel itself is written.
    val plan = ChannelScanListMembership.reconcile(
        channelId = channel.id,
        previousScanListId = existingChannel?.scanListId,
        newScanListId = channel.scanListId,
        scanLists = database.scanListDao().observeAll().first().map { it.toModel() },
        knownChannelIds = (existingChannels.map { it.id } + channel.id).toHashSet(),
    )
    plan.upserts.forEach { database.scanListDao().upsert(it.toEntity()) }
    plan.deleteIds.forEach { deletedScanListId ->
        // Other channels still pointing at the deleted scan list lose that reference
        // before the scan list itself is deleted.
        existingChannels
            .filter { it.id != channel.id && it.scanListId == deletedScanListId }
            .forEach { database.channelDao().upsert(it.copy(scanListId = null)) }
        database.scanListDao().delete(deletedScanListId)
    }
    // Written last, so any scan list it names has already been upserted.
    database.channelDao().upsert(channel.toEntity())
}
