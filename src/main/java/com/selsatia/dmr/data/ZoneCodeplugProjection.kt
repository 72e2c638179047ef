/*
 * Builds a reduced copy of a codeplug that holds one zone and only what its channels reference.
 * The zone is matched by exact ID, then its channels are collected. Their RX group, scan list and
 * contact IDs are followed, and each referenced ID must match exactly one source item. Lists are
 * filtered to the selected channels, and references that fall outside the selection are cleared.
 * Any broken or ambiguous reference throws IllegalArgumentException instead of being dropped
 * quietly.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.Codeplug
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioProfile
import com.selsatia.dmr.core.model.RxGroupList
import com.selsatia.dmr.core.model.ScanList
import com.selsatia.dmr.core.model.Zone

/**
 * Projects one exact opaque-ID zone plus only its referenced contacts, receive-group lists,
 * and scan lists. The result carries no privacy profiles.
 */
object ZoneCodeplugProjection {
    fun project(source: Codeplug, zoneId: String): Codeplug {
        require(zoneId.isNotBlank()) { "A zone ID is required for export." }
        val selectedZones = source.zones.filter { it.id == zoneId }
        // Duplicate zone IDs are rejected rather than resolved to the first match.
        require(selectedZones.size == 1) {
            if (selectedZones.isEmpty()) "The selected zone does not exist." else "The selected zone ID is ambiguous."
        }

        val zone = selectedZones.single()
        val selectedChannels = source.channels.filter { it.zoneId == zoneId }
        requireUniqueSelectedIds("channel", selectedChannels.map { it.id })
        val selectedChannelIds = selectedChannels.map { it.id }.toSet()

        // Channels without an RX group or scan list give null, which mapNotNull drops, so no
        // lookup is needed for them.
        val rxGroupListIds = selectedChannels.mapNotNull { it.rxGroupListId }.toSet()
        val scanListIds = selectedChannels.mapNotNull { it.scanListId }.toSet()
        // Duplicate contact IDs inside a group are collapsed, so a group listing [c1, c1] exports
        // as [c1].
        val rxGroupLists = resolveReferenced(
            "RX group",
            rxGroupListIds,
            source.rxGroupLists,
            RxGroupList::id,
        ).map { group -> group.copy(contactIds = group.contactIds.distinct()) }

        val requiredContactIds = selectedChannels.mapNotNull { it.contactId }.toMutableSet()
        // Group members are added to the contacts the channels name directly, so one lookup
        // resolves both sets.
        rxGroupLists.forEach { requiredContactIds += it.contactIds }
        val contacts = resolveReferenced("contact", requiredContactIds, source.contacts, Contact::id)
        val contactById = contacts.associateBy(Contact::id)
        // Each member ID was resolved above, so the null check only fails if resolution went
        // wrong; group members must also be GROUP contacts.
        rxGroupLists.forEach { group ->
            group.contactIds.forEach { contactId ->
                val contact = contactById[contactId]
                require(contact != null) { "RX group '${group.name}' refers to a missing contact." }
                require(contact.callType == CallType.GROUP) {
                    "RX group '${group.name}' refers to a non-group contact."
                }
            }
        }

        // Channels outside the selected zone are removed from each scan list's membership.
        val scanLists = resolveReferenced("scan list", scanListIds, source.scanLists, ScanList::id).map { list ->
            val channelIds = list.channelIds.filter { it in selectedChannelIds }.distinct()
            // Every selected channel pointing at this scan list must still be a member of it.
            val usingChannelIds = selectedChannels.filter { it.scanListId == list.id }.map { it.id }
            require(usingChannelIds.all { it in channelIds }) {
                "Scan list '${list.name}' does not contain every selected channel that uses it."
            }
            // A priority channel is kept only if it is still in the list. If both priorities are
            // "a", priorityTwo becomes null.
            val priorityOne = list.priorityOneChannelId?.takeIf { it in channelIds }
            val priorityTwo = list.priorityTwoChannelId?.takeIf { it in channelIds && it != priorityOne }
            list.copy(
                channelIds = channelIds,
                priorityOneChannelId = priorityOne,
                priorityTwoChannelId = priorityTwo,
            )
        }

        val scrubbedChannels = selectedChannels.map { channel ->
            channel.copy(
                privacyProfileId = null,
            )
        }
        // A default channel that is not in this zone is cleared rather than exported as a dangling
        // reference.
        val defaultChannelId = zone.defaultChannelId?.takeIf { it in selectedChannelIds }
        return source.copy(
            profile = source.profile.copy(privacyProfileId = null),
            zones = listOf(zone.copy(defaultChannelId = defaultChannelId)),
            channels = scrubbedChannels,
            contacts = contacts,
            rxGroupLists = rxGroupLists,
            scanLists = scanLists,
            privacyProfileMetadata = emptyList(),
        )
    }

    /**
     * Compares the list size with its set size, so [x, y, x] gives 3 versus 2 and fails.
     */
    private fun requireUniqueSelectedIds(kind: String, ids: List<String>) {
        require(ids.size == ids.toSet().size) { "The selected zone contains duplicate $kind IDs." }
    }

    /**
     * Checks that each referenced ID matches exactly one item, then returns the matches in source
     * order. An empty reference set returns an empty list.
     */
    private fun <T> resolveReferenced(
        kind: String,
        referencedIds: Set<String>,
        sourceItems: List<T>,
        id: (T) -> String,
    ): List<T> {
        referencedIds.forEach { referencedId ->
            val matches = sourceItems.count { id(it) == referencedId }
            require(matches == 1) {
                if (matches == 0) "The selected zone refers to a missing $kind '$referencedId'."
                else "The selected zone refers to an ambiguous $kind '$referencedId'."
            }
        }
        // Since every ID matched once, the result has exactly one item per referenced ID.
        return sourceItems.filter { id(it) in referencedIds }
    }
}
