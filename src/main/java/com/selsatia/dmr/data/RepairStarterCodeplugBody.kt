/*
 * Checks a batch of starter codeplug records, then writes them with RepairStarterCodeplugWork
 * inside one Room transaction. Contacts, talkgroups, channels and the zone are checked on their
 * own terms. RX groups are checked against the ids of group-call contacts, and scan lists against
 * channel ids; both id sets come from stored rows plus this batch. The write step starts only
 * after every check has run.
 */
package com.selsatia.dmr.data

import androidx.room.withTransaction
import com.selsatia.dmr.core.database.toModel
import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioValidation
import com.selsatia.dmr.core.model.RxGroupList
import com.selsatia.dmr.core.model.ScanList
import com.selsatia.dmr.core.model.Talkgroup
import com.selsatia.dmr.core.model.Zone
import com.selsatia.dmr.radio.cj1.Cj1RadioController
import kotlinx.coroutines.flow.first

internal suspend fun LocalRadioRepository.repairStarterCodeplugBody(
    contacts: List<Contact>,
    talkgroups: List<Talkgroup>,
    rxGroups: List<RxGroupList>,
    channels: List<RadioChannel>,
    scanLists: List<ScanList>,
    zone: Zone,
) {
    contacts.forEach { contact -> requireValid(RadioValidation.contact(contact), "Invalid contact '${contact.name}'") }
    talkgroups.forEach { talkgroup -> requireValid(RadioValidation.talkgroup(talkgroup), "Invalid talkgroup '${talkgroup.name}'") }
    // first() takes the flow's current list once. Adding the batch lets an RX group refer to a
    // contact that is being inserted in this same call.
    val knownContacts = database.contactDao().observeAll().first().map { it.toModel() } + contacts
    val groupIds = knownContacts.filter { it.callType == CallType.GROUP }.mapTo(hashSetOf()) { it.id }
    rxGroups.forEach { rxGroup -> requireValid(RadioValidation.rxGroup(rxGroup, groupIds), "Invalid RX group '${rxGroup.name}'") }
    val knownChannelIds = database.channelDao().observeAll().first().map { it.id } + channels.map { it.id }
    val channelIds = knownChannelIds.toHashSet()
    // Channels are judged against the capabilities reported by
    // Cj1RadioController.publicApiCapabilities.
    channels.forEach { channel -> requireValid(RadioValidation.channel(channel, Cj1RadioController.publicApiCapabilities), "Invalid channel '${channel.name}'") }
    scanLists.forEach { scanList -> requireValid(RadioValidation.scanList(scanList, channelIds), "Invalid scan list '${scanList.name}'") }
    requireValid(RadioValidation.zone(zone), "Invalid zone")
    // A null default channel passes. An id found in neither the stored channels nor this batch
    // fails with IllegalArgumentException.
    require(zone.defaultChannelId == null || zone.defaultChannelId in channelIds) { "The repaired default channel must exist." }
    database.withTransaction {
        RepairStarterCodeplugWork(
            repository = this,
            contacts = contacts,
            talkgroups = talkgroups,
            rxGroups = rxGroups,
            scanLists = scanLists,
            zone = zone,
            channels = channels,
        )()
    }
}
