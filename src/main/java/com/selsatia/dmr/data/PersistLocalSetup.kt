/*
 * Writes a full local radio setup through the repository's DAOs in a fixed order, converting each
 * model with toEntity, and signals completion through onPersisted only after every write returns.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.toEntity
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioProfile
import com.selsatia.dmr.core.model.RxGroupList
import com.selsatia.dmr.core.model.ScanList
import com.selsatia.dmr.core.model.Talkgroup
import com.selsatia.dmr.core.model.Zone

internal suspend fun LocalRadioRepository.persistLocalSetup(
    profile: RadioProfile,
    initialZone: Zone,
    contacts: List<Contact>,
    talkgroups: List<Talkgroup>,
    rxGroups: List<RxGroupList>,
    scanLists: List<ScanList>,
    zone: Zone,
    channels: List<RadioChannel>,
    onPersisted: () -> Unit,
) {
    database.radioProfileDao().upsert(profile.toEntity())
    database.zoneDao().upsert(initialZone.toEntity())
    database.contactDao().upsertAll(contacts.map { it.toEntity() })
    talkgroups.forEach { database.talkgroupDao().upsert(it.toEntity()) }
    database.rxGroupListDao().upsertAll(rxGroups.map { it.toEntity() })
    database.scanListDao().upsertAll(scanLists.map { it.toEntity() })
    // A second zone write happens only when defaultChannelId is set; otherwise initialZone is the
    // only zone row written here.
    if (zone.defaultChannelId != null) {
        database.zoneDao().upsert(zone.toEntity())
    }
    database.channelDao().upsertAll(channels.map { it.toEntity() })
    // Not reached if any upsert above throws, so the callback marks a fully completed sequence.
    onPersisted()
}
