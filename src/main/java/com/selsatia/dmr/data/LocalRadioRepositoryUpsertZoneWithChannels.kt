/*
 * Writes the zone row first and then its channel rows, mapped to entities, without any validation
 * here.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.toEntity
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.Zone

suspend fun LocalRadioRepository.upsertZoneWithChannelsRows(
    zone: Zone,
    channels: List<RadioChannel>,
) {
    database.zoneDao().upsert(zone.toEntity())
    database.channelDao().upsertAll(channels.map { it.toEntity() })
}
