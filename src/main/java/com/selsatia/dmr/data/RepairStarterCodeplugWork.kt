/*
 * Writes a supplied starter codeplug into the local database by upserting contacts, talkgroups,
 * receive group lists, scan lists, one zone and channels, so existing rows are replaced rather
 * than duplicated.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.database.toEntity
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RxGroupList
import com.selsatia.dmr.core.model.ScanList
import com.selsatia.dmr.core.model.Talkgroup
import com.selsatia.dmr.core.model.Zone

/**
 * Holds a complete starter set; invoke can be rerun because every write is an upsert.
 */
internal class RepairStarterCodeplugWork(
    private val repository: LocalRadioRepository,
    private val contacts: List<Contact>,
    private val talkgroups: List<Talkgroup>,
    private val rxGroups: List<RxGroupList>,
    private val scanLists: List<ScanList>,
    private val zone: Zone,
    private val channels: List<RadioChannel>,
) {
    suspend operator fun invoke() {
        repository.database.contactDao().upsertAll(contacts.map { it.toEntity() })
        // Talkgroups are upserted one at a time, unlike the other lists, which use batch calls.
        talkgroups.forEach { repository.database.talkgroupDao().upsert(it.toEntity()) }
        repository.database.rxGroupListDao().upsertAll(rxGroups.map { it.toEntity() })
        repository.database.scanListDao().upsertAll(scanLists.map { it.toEntity() })
        repository.database.zoneDao().upsert(zone.toEntity())
        repository.database.channelDao().upsertAll(channels.map { it.toEntity() })
    }
}
