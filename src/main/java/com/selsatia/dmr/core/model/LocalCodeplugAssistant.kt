/*
 * Runs local consistency checks on a codeplug, compares two codeplugs record by record, and turns
 * one channel's settings into readable sentences. review builds id lookup maps once. It then walks
 * the profile, zones, contacts, RX groups, scan lists and channels, adding findings from
 * RadioValidation results and from its own cross-reference checks, followed by duplicate and
 * naming checks, and returns the findings sorted. compare feeds each record type through
 * compareCollection, which keys records by id and reports added, changed and removed entries. The
 * object keeps no state between calls; each method works only on its arguments and local lists.
 */
package com.selsatia.dmr.core.model

import java.time.Instant

object LocalCodeplugAssistant {
    /**
     * Every check appends to one local findings list, and that list is sorted only once, at the
     * end, so the order in which checks run does not affect the output. The reviewed counts are
     * the raw list sizes, so records with duplicate ids are each counted.
     */
    fun review(codeplug: Codeplug): CodeplugReviewReport {
        val findings = mutableListOf<AssistanceFinding>()
        // associateBy keeps the last record for a repeated id, so these lookups never fail on
        // duplicates; repeated ids are reported separately by addDuplicateFindings.
        val zonesById = codeplug.zones.associateBy { it.id }
        val channelsById = codeplug.channels.associateBy { it.id }
        val contactsById = codeplug.contacts.associateBy { it.id }
        val rxListsById = codeplug.rxGroupLists.associateBy { it.id }
        val scanListsById = codeplug.scanLists.associateBy { it.id }
        // Only the ids of privacy profiles are collected; channel and profile references are
        // checked for membership in this set and nothing else about the profiles is read.
        val privacyProfileIds = codeplug.privacyProfileMetadata.mapTo(mutableSetOf()) { it.id }
        // Contacts with any call type other than GROUP are left out, so RadioValidation.rxGroup
        // receives only group-call contact ids as valid members.
        val groupContactIds = codeplug.contacts.filter { it.callType == CallType.GROUP }.mapTo(mutableSetOf()) { it.id }

        addValidationFindings(findings, "PROFILE", codeplug.profile.id, codeplug.profile.name, RadioValidation.radioProfile(codeplug.profile))
        codeplug.zones.forEach { zone ->
            addValidationFindings(findings, "ZONE", zone.id, zone.name, RadioValidation.zone(zone))
            val defaultId = zone.defaultChannelId
            // Three cases follow. A null default produces no finding. A default id with no
            // matching channel is reported as missing. A channel that exists but has a different
            // zoneId is reported as belonging to another zone. For example, if zone Z1 has default
            // C7 and C7.zoneId is Z2, the second finding is added, listing Z1 and C7.
            val defaultChannel = defaultId?.let(channelsById::get)
            if (defaultId != null && defaultChannel == null) {
                findings.add(finding(
                    code = "ZONE_DEFAULT_CHANNEL_MISSING",
                    severity = AssistanceSeverity.ERROR,
                    title = "${zone.name.ifBlank { "Unnamed zone" }} has a missing default channel",
                    explanation = "The saved default channel no longer exists.",
                    recommendation = "Choose an existing channel in this zone or clear the default.",
                    relatedRecordIds = listOf(zone.id, defaultId),
                ))
            } else if (defaultChannel != null && defaultChannel.zoneId != zone.id) {
                findings.add(finding(
                    code = "ZONE_DEFAULT_CHANNEL_WRONG_ZONE",
                    severity = AssistanceSeverity.ERROR,
                    title = "${zone.name} uses a default channel from another zone",
                    explanation = "A zone default must point to a channel assigned to that same zone.",
                    recommendation = "Select a default channel that belongs to ${zone.name}.",
                    relatedRecordIds = listOf(zone.id, defaultChannel.id),
                ))
            }
        }
        // Each contact is validated on its own; cross-contact problems such as repeated DMR ids
        // are found later in addDuplicateFindings.
        codeplug.contacts.forEach { contact -> addValidationFindings(findings, "CONTACT", contact.id, contact.name, RadioValidation.contact(contact)) }
        codeplug.rxGroupLists.forEach { rx ->
            addValidationFindings(findings, "RX_GROUP", rx.id, rx.name, RadioValidation.rxGroup(rx, groupContactIds))
        }
        codeplug.scanLists.forEach { scan ->
            addValidationFindings(findings, "SCAN_LIST", scan.id, scan.name, RadioValidation.scanList(scan, channelsById.keys))
        }
        codeplug.channels.forEach { channel ->
            addValidationFindings(findings, "CHANNEL", channel.id, channel.name, RadioValidation.channel(channel))
            // A zone id that does not resolve is an error. The zone's contents are not checked
            // here; the matching default-channel check happens in the zone loop above.
            if (channel.zoneId !in zonesById) {
                findings.add(finding(
                    code = "CHANNEL_ZONE_MISSING",
                    severity = AssistanceSeverity.ERROR,
                    title = "${channel.displayName()} is not assigned to an existing zone",
                    explanation = "Its zone reference points to a zone that is not in this codeplug.",
                    recommendation = "Assign the channel to an existing zone before saving it to the radio.",
                    relatedRecordIds = listOf(channel.id, channel.zoneId),
                ))
            }
            // Contact and RX-group references are checked only for DMR Tier II channels, so an
            // analog channel with a stale contactId or rxGroupListId gets no finding here.
            if (channel.mode == RadioMode.DMR_TIER_II) {
                val contact = channel.contactId?.let(contactsById::get)
                // When the contact id is set but not found, the missing-contact error is raised
                // and the call-type comparison is skipped, because there is no contact to compare
                // against.
                if (channel.contactId != null && contact == null) {
                    findings.add(finding(
                        code = "CHANNEL_CONTACT_MISSING",
                        severity = AssistanceSeverity.ERROR,
                        title = "${channel.displayName()} refers to a missing contact",
                        explanation = "The selected transmit contact is no longer in this codeplug.",
                        recommendation = "Choose an existing DMR contact with the intended call type.",
                        relatedRecordIds = listOf(channel.id, channel.contactId),
                    ))
                } else if (contact != null && channel.callType != contact.callType) {
                    findings.add(finding(
                        code = "CHANNEL_CONTACT_TYPE_MISMATCH",
                        severity = AssistanceSeverity.ERROR,
                        title = "${channel.displayName()} and its contact use different call types",
                        explanation = "The channel is ${channel.callType.readable()} but ${contact.name} is ${contact.callType.readable()}.",
                        recommendation = "Make the channel call type match the selected contact.",
                        relatedRecordIds = listOf(channel.id, contact.id),
                    ))
                }
                // A null RX group is only a warning, and only for GROUP calls; other call types
                // with no RX group get nothing. A set but unresolvable id is an error whatever the
                // call type.
                if (channel.rxGroupListId == null && channel.callType == CallType.GROUP) {
                    findings.add(finding(
                        code = "CHANNEL_RX_GROUP_NOT_SET",
                        severity = AssistanceSeverity.WARNING,
                        title = "${channel.displayName()} has no receive group",
                        explanation = "Group-call receive filtering is not assigned for this DMR channel.",
                        recommendation = "Review whether this channel should use an RX group; leave it empty only if intentional.",
                        relatedRecordIds = listOf(channel.id),
                    ))
                } else if (channel.rxGroupListId != null && channel.rxGroupListId !in rxListsById) {
                    findings.add(finding(
                        code = "CHANNEL_RX_GROUP_MISSING",
                        severity = AssistanceSeverity.ERROR,
                        title = "${channel.displayName()} refers to a missing receive group",
                        explanation = "The saved RX-group reference is stale.",
                        recommendation = "Choose an existing RX group or intentionally clear the assignment.",
                        relatedRecordIds = listOf(channel.id, channel.rxGroupListId),
                    ))
                }
            }
            // A null scanListId skips all scan-list checks. Otherwise the reference must resolve,
            // and the resolved list must contain this channel's id. For example, if channel C3
            // points to list S1 but S1.channelIds is [C1, C2], a warning is added.
            channel.scanListId?.let { scanListId ->
                val scanList = scanListsById[scanListId]
                if (scanList == null) {
                    findings.add(finding(
                        code = "CHANNEL_SCAN_LIST_MISSING",
                        severity = AssistanceSeverity.ERROR,
                        title = "${channel.displayName()} refers to a missing scan list",
                        explanation = "The saved scan-list reference is stale.",
                        recommendation = "Choose an existing scan list or clear the assignment.",
                        relatedRecordIds = listOf(channel.id, scanListId),
                    ))
                } else if (channel.id !in scanList.channelIds) {
                    findings.add(finding(
                        code = "CHANNEL_NOT_IN_ASSIGNED_SCAN_LIST",
                        severity = AssistanceSeverity.WARNING,
                        title = "${channel.displayName()} is not a member of its assigned scan list",
                        explanation = "The channel points to ${scanList.name}, but that list does not contain the channel.",
                        recommendation = "Add the channel to ${scanList.name} or clear the channel's scan-list assignment.",
                        relatedRecordIds = listOf(channel.id, scanList.id),
                    ))
                }
            }
            // This compares exact hertz values; any difference, however small, counts as an
            // offset.
            if (channel.channelMode == ChannelMode.REPEATER && channel.rxFrequencyHz == channel.txFrequencyHz) {
                findings.add(finding(
                    code = "REPEATER_HAS_NO_OFFSET",
                    severity = AssistanceSeverity.WARNING,
                    title = "${channel.displayName()} is marked repeater but has no frequency offset",
                    explanation = "Its receive and transmit frequencies are identical, which is unusual for a repeater channel.",
                    recommendation = "Confirm the published repeater input and output frequencies.",
                    relatedRecordIds = listOf(channel.id),
                ))
            }
            // These frequency checks are independent. A receive-only direct channel with split
            // frequencies gets both this warning and the receive-only warning below.
            if (channel.channelMode == ChannelMode.DIRECT && channel.rxFrequencyHz != channel.txFrequencyHz) {
                findings.add(finding(
                    code = "DIRECT_CHANNEL_HAS_OFFSET",
                    severity = AssistanceSeverity.WARNING,
                    title = "${channel.displayName()} is marked direct but uses different RX and TX frequencies",
                    explanation = "A split frequency is usually configured as a repeater channel.",
                    recommendation = "Confirm whether this should be Direct or Repeater; the assistant will not change it.",
                    relatedRecordIds = listOf(channel.id),
                ))
            }
            // The receive-only check does not depend on channelMode or mode, so it applies to
            // analog and DMR channels alike.
            if (channel.receiveOnly && channel.rxFrequencyHz != channel.txFrequencyHz) {
                findings.add(finding(
                    code = "RECEIVE_ONLY_TX_VALUE_IGNORED",
                    severity = AssistanceSeverity.WARNING,
                    title = "${channel.displayName()} is receive-only but contains a separate TX frequency",
                    explanation = "Transmit is blocked, so the stored TX value is not used by the app.",
                    recommendation = "Confirm receive-only is intentional and treat the TX value as inactive configuration.",
                    relatedRecordIds = listOf(channel.id),
                ))
            }
            // A null privacyProfileId means privacy is unassigned and produces no finding; only an
            // id that is set but missing from privacyProfileIds is reported.
            channel.privacyProfileId?.let { profileId ->
                if (profileId !in privacyProfileIds) {
                    findings.add(finding(
                        code = "CHANNEL_PRIVACY_PROFILE_MISSING",
                        severity = AssistanceSeverity.ERROR,
                        title = "${channel.displayName()} refers to missing privacy metadata",
                        explanation = "No matching local privacy profile metadata is present. No key material was inspected.",
                        recommendation = "Keep privacy disabled until the local profile and hardware interoperability matrix are verified.",
                        relatedRecordIds = listOf(channel.id, profileId),
                    ))
                }
            }
        }
        // The profile-level privacy reference uses the same membership test as the channel-level
        // one, so a codeplug with no privacy metadata fails both whenever an id is set.
        codeplug.profile.privacyProfileId?.let { profileId ->
            if (profileId !in privacyProfileIds) {
                findings.add(finding(
                    code = "PROFILE_PRIVACY_PROFILE_MISSING",
                    severity = AssistanceSeverity.ERROR,
                    title = "The radio profile refers to missing privacy metadata",
                    explanation = "No matching local privacy profile metadata is present. No key material was inspected.",
                    recommendation = "Leave privacy disabled until a verified local profile is available.",
                    relatedRecordIds = listOf(codeplug.profile.id, profileId),
                ))
            }
        }
        // These run after the per-record checks and append to the same list; each adds nothing
        // when it finds no duplicates or naming issues.
        addDuplicateFindings(codeplug, findings)
        addNamingFindings(codeplug, findings)
        // The clear finding is added only when no check at all fired, warnings included, so it
        // never appears alongside other findings.
        if (findings.isEmpty()) {
            findings.add(finding(
                code = "CODEPLUG_REVIEW_CLEAR",
                severity = AssistanceSeverity.INFO,
                title = "No deterministic codeplug problems found",
                explanation = "The local consistency checks passed for the current saved configuration.",
                recommendation = "Still verify frequencies, permissions, audio, and RF behavior on the actual CJ-1 before use.",
            ))
        }
        // findingOrder is applied to a copy of the list; the mutable findings list itself stays in
        // insertion order.
        return CodeplugReviewReport(
            findings = findings.sortedWith(findingOrder),
            reviewedZoneCount = codeplug.zones.size,
            reviewedChannelCount = codeplug.channels.size,
            reviewedContactCount = codeplug.contacts.size,
        )
    }

    /**
     * Only records that differ produce a CodeplugChange; identical records are omitted, so two
     * equal codeplugs yield an empty change list.
     */
    fun compare(current: Codeplug, incoming: Codeplug): CodeplugComparison {
        val changes = mutableListOf<CodeplugChange>()
        // Timestamps are reset before comparing so only content differences count as changes.
        compareCollection(changes, "Radio profile", listOf(current.profile), listOf(incoming.profile), RadioProfile::id, RadioProfile::name) { it.copy(createdAt = Instant.EPOCH, updatedAt = Instant.EPOCH) }
        compareCollection(changes, "Zone", current.zones, incoming.zones, Zone::id, Zone::name) { it.copy(createdAt = Instant.EPOCH, updatedAt = Instant.EPOCH) }
        compareCollection(changes, "Channel", current.channels, incoming.channels, RadioChannel::id, RadioChannel::name) { it.copy(createdAt = Instant.EPOCH, updatedAt = Instant.EPOCH) }
        compareCollection(changes, "Contact", current.contacts, incoming.contacts, Contact::id, Contact::name) { it.copy(createdAt = Instant.EPOCH, updatedAt = Instant.EPOCH) }
        // RX groups and scan lists use the default normalize, so they are compared by their own
        // full equality without any fields reset.
        compareCollection(changes, "RX group", current.rxGroupLists, incoming.rxGroupLists, RxGroupList::id, RxGroupList::name)
        compareCollection(changes, "Scan list", current.scanLists, incoming.scanLists, ScanList::id, ScanList::name)
        // Changes are sorted by entity type text, then by lowercased display name, then by id as a
        // tie-breaker. For example, "Channel" entries come before "Contact" entries, and within a
        // type "alpha" and "Alpha" are ordered by id.
        return CodeplugComparison(changes.sortedWith(compareBy(CodeplugChange::entityType, { it.displayName.lowercase() }, CodeplugChange::entityId)))
    }

    /**
     * Builds the bullets in a fixed order: frequency, mode-specific settings, then power and
     * timing, with a privacy line added only when a privacy profile is assigned.
     */
    fun explain(channel: RadioChannel): ChannelExplanation {
        val rx = channel.rxFrequencyHz.formatFrequency()
        val tx = channel.txFrequencyHz.formatFrequency()
        val bullets = buildList {
            // receiveOnly is tested first, so a receive-only channel never mentions its TX
            // frequency even when it differs from RX.
            add(when {
                channel.receiveOnly -> "Listens on $rx MHz. Transmit is blocked for this channel."
                channel.rxFrequencyHz == channel.txFrequencyHz -> "Receives and transmits on $rx MHz when PTT safety checks pass."
                else -> "Listens on $rx MHz and transmits on $tx MHz when PTT safety checks pass."
            })
            // This when is used as a value, so it must cover every RadioMode; adding a mode
            // requires a new branch here.
            add(when (channel.mode) {
                RadioMode.DMR_TIER_II -> "DMR uses color code ${channel.colorCode ?: "not set"}, receive slot ${channel.receiveTimeSlot ?: "not set"}, and transmit slot ${channel.transmitTimeSlot ?: "not set"}."
                RadioMode.ANALOG_FM -> "Analog FM uses ${channel.bandwidth.readable()} bandwidth, squelch ${channel.analogSquelch}, and monitor is ${if (channel.analogMonitorEnabled) "on" else "off"}."
            })
            // The power text is the enum constant name in lowercase, not a separate display label.
            add("Power is ${channel.power.name.lowercase()}; busy-channel lockout is ${if (channel.busyChannelLockout) "on" else "off"}; timeout is ${channel.timeoutSeconds} seconds.")
            // Only the presence of the id is reported here; whether the profile exists is checked
            // by review, not by explain.
            if (channel.privacyProfileId != null) {
                add("Privacy is assigned but remains blocked unless the firmware-specific CJ-1/MOTOTRBO verification matrix passes.")
            }
        }
        return ChannelExplanation(channel.id, channel.displayName(), bullets)
    }

    /**
     * Id duplicates are checked for each record type first, then position, configuration and
     * DMR-id collisions.
     */
    private fun addDuplicateFindings(codeplug: Codeplug, findings: MutableList<AssistanceFinding>) {
        addDuplicateIds(findings, "zone", codeplug.zones, Zone::id) { it.name }
        addDuplicateIds(findings, "channel", codeplug.channels, RadioChannel::id) { it.name }
        addDuplicateIds(findings, "contact", codeplug.contacts, Contact::id) { it.name }
        addDuplicateIds(findings, "RX group", codeplug.rxGroupLists, RxGroupList::id) { it.name }
        addDuplicateIds(findings, "scan list", codeplug.scanLists, ScanList::id) { it.name }
        // Zones are grouped by position across the whole codeplug. For example, with zones at
        // positions 1, 1 and 2, one finding is added that names the two zones at position 1.
        codeplug.zones.groupBy { it.position }.filterValues { it.size > 1 }.forEach { (position, zones) ->
            findings.add(finding(
                code = "DUPLICATE_ZONE_POSITION",
                severity = AssistanceSeverity.ERROR,
                title = "Multiple zones use position $position",
                explanation = zones.joinToString(prefix = "Zones: ") { it.name.ifBlank { "Unnamed zone" } } + ".",
                recommendation = "Give each zone a unique order position.",
                relatedRecordIds = zones.map(Zone::id),
            ))
        }
        // The key pairs zoneId with position, so equal positions in different zones are allowed
        // and are not reported.
        codeplug.channels.groupBy { it.zoneId to it.position }.filterValues { it.size > 1 }.forEach { (_, channels) ->
            findings.add(finding(
                code = "DUPLICATE_CHANNEL_POSITION",
                severity = AssistanceSeverity.ERROR,
                title = "Multiple channels use the same position in one zone",
                explanation = channels.joinToString(prefix = "Channels: ") { it.displayName() } + ".",
                recommendation = "Give each channel a unique position within its zone.",
                relatedRecordIds = channels.map(RadioChannel::id),
            ))
        }
        // The list acts as a composite key through element-wise List equality. Channels that
        // differ only in name, zone, power, scan list or privacy profile still fall into the same
        // group and are flagged together.
        codeplug.channels.groupBy { channel ->
            listOf(
                channel.mode,
                channel.rxFrequencyHz,
                channel.txFrequencyHz,
                channel.receiveOnly,
                channel.colorCode,
                channel.receiveTimeSlot,
                channel.transmitTimeSlot,
                channel.contactId,
                channel.rxGroupListId,
                channel.channelMode,
            )
        }.filterValues { it.size > 1 }.forEach { (_, channels) ->
            findings.add(finding(
                code = "DUPLICATE_CHANNEL_CONFIGURATION",
                severity = AssistanceSeverity.WARNING,
                title = "Multiple channels use the same radio configuration",
                explanation = channels.joinToString(prefix = "Matching channels: ") { it.displayName() } + ".",
                recommendation = "Confirm each copy is intentional and remove accidental duplicates.",
                relatedRecordIds = channels.map(RadioChannel::id),
            ))
        }
        // Contacts sharing a DMR id but differing in call type get different keys and are not
        // reported.
        codeplug.contacts.groupBy { it.callType to it.dmrId }.filterValues { it.size > 1 }.forEach { (_, contacts) ->
            findings.add(finding(
                code = "DUPLICATE_CONTACT_DMR_ID",
                severity = AssistanceSeverity.ERROR,
                title = "Multiple contacts use the same DMR ID and call type",
                explanation = contacts.joinToString(prefix = "Matching contacts: ") { it.name.ifBlank { "Unnamed contact" } } + ".",
                recommendation = "Keep one intended contact or assign unique IDs before radio programming.",
                relatedRecordIds = contacts.map(Contact::id),
            ))
        }
    }

    /**
     * Builds the finding code from the entity type, so "RX group" becomes DUPLICATE_RX_GROUP_ID.
     * Because the duplicates cannot be told apart by id, relatedRecordIds holds the shared id
     * once, and only the names distinguish the records in the explanation.
     */
    private fun <T> addDuplicateIds(
        findings: MutableList<AssistanceFinding>,
        entityType: String,
        items: List<T>,
        idSelector: (T) -> String,
        nameSelector: (T) -> String,
    ) {
        items.groupBy(idSelector).filterValues { it.size > 1 }.forEach { (id, duplicates) ->
            findings.add(finding(
                code = "DUPLICATE_${entityType.uppercase().replace(' ', '_')}_ID",
                severity = AssistanceSeverity.ERROR,
                title = "Multiple $entityType records use the same ID",
                explanation = duplicates.joinToString(prefix = "Records: ") { nameSelector(it).ifBlank { "Unnamed $entityType" } } + ".",
                recommendation = "Give every $entityType a unique internal ID before importing or programming.",
                relatedRecordIds = listOf(id),
            ))
        }
    }

    /**
     * The radio profile is included, so its name is checked for outer spaces. It is the only
     * record of its type, though, so it can never fall into a duplicate-name group.
     */
    private fun addNamingFindings(codeplug: Codeplug, findings: MutableList<AssistanceFinding>) {
        val named = buildList {
            add(NamedItem("radio profile", codeplug.profile.id, codeplug.profile.name))
            codeplug.zones.forEach { add(NamedItem("zone", it.id, it.name)) }
            codeplug.channels.forEach { add(NamedItem("channel", it.id, it.name)) }
            codeplug.contacts.forEach { add(NamedItem("contact", it.id, it.name)) }
            codeplug.rxGroupLists.forEach { add(NamedItem("RX group", it.id, it.name)) }
            codeplug.scanLists.forEach { add(NamedItem("scan list", it.id, it.name)) }
        }
        // A name is flagged when trimming changes it. For example, " Home" and "Home\t" are
        // flagged, while "Home" is not.
        named.filter { it.name != it.name.trim() }.forEach { item ->
            findings.add(finding(
                code = "NAME_HAS_OUTER_WHITESPACE",
                severity = AssistanceSeverity.WARNING,
                title = "A ${item.type} name has extra outer spaces",
                explanation = "“${item.name}” may sort or compare unexpectedly.",
                recommendation = "Trim the name while keeping the intended wording.",
                relatedRecordIds = listOf(item.id),
            ))
        }
        // Grouping is per type on the trimmed, lowercased name. For example, zones named "Home"
        // and " home " collide, but a zone and a channel both named "Home" do not. Every member of
        // a group shares the same normalized name, so testing the first one is enough to skip
        // groups of blank names.
        named.groupBy { it.type to it.name.trim().lowercase() }.filterValues { it.size > 1 }.forEach { (_, items) ->
            if (items.first().name.isNotBlank()) {
                findings.add(finding(
                    code = "DUPLICATE_NORMALIZED_NAME",
                    severity = AssistanceSeverity.WARNING,
                    title = "Multiple ${items.first().type} names look the same",
                    explanation = items.joinToString(prefix = "Names: ") { "“${it.name}”" } + ".",
                    recommendation = "Use distinct, consistently capitalized names if these are different items.",
                    relatedRecordIds = items.map(NamedItem::id),
                ))
            }
        }
    }

    /**
     * Maps each validation issue to one finding whose code joins the entity type, the uppercased
     * field and the severity name. For example, a channel issue on field colorCode with ERROR
     * severity gets the code CHANNEL_COLORCODE_ERROR.
     */
    private fun addValidationFindings(
        findings: MutableList<AssistanceFinding>,
        entityType: String,
        entityId: String,
        entityName: String,
        validation: ValidationResult,
    ) {
        // A validation result with no issues adds nothing.
        validation.issues.forEach { issue ->
            findings.add(finding(
                code = "${entityType}_${issue.field.uppercase()}_${issue.severity.name}",
                severity = when (issue.severity) {
                    // Severities map one to one, and the exhaustive when makes any new
                    // ValidationSeverity value require a mapping here.
                    ValidationSeverity.WARNING -> AssistanceSeverity.WARNING
                    ValidationSeverity.ERROR -> AssistanceSeverity.ERROR
                },
                title = "${entityName.ifBlank { "Unnamed ${entityType.lowercase()}" }}: ${issue.field.readableField()}",
                explanation = issue.message,
                recommendation = "Review this value in the ${entityType.lowercase()} editor; the assistant will not change it.",
                relatedRecordIds = listOf(entityId),
            ))
        }
    }

    /**
     * normalize affects only the equality test; the names reported come from the raw records.
     * ADDED and CHANGED use the incoming record's name, and REMOVED uses the current record's
     * name.
     */
    private fun <T : Any> compareCollection(
        changes: MutableList<CodeplugChange>,
        entityType: String,
        current: List<T>,
        incoming: List<T>,
        idSelector: (T) -> String,
        nameSelector: (T) -> String,
        normalize: (T) -> Any = { it },
    ) {
        // With repeated ids, associateBy keeps the last record, so only that record takes part in
        // the comparison.
        val currentById = current.associateBy(idSelector)
        val incomingById = incoming.associateBy(idSelector)
        incomingById.forEach { (id, newValue) ->
            val oldValue = currentById[id]
            // When the ids match, normalized equality decides whether a change is recorded. For
            // example, a channel whose only difference is updatedAt compares equal after
            // normalization and is not listed.
            when {
                oldValue == null -> changes.add(CodeplugChange(entityType, id, nameSelector(newValue), CodeplugChangeType.ADDED))
                normalize(oldValue) != normalize(newValue) -> changes.add(CodeplugChange(entityType, id, nameSelector(newValue), CodeplugChangeType.CHANGED))
            }
        }
        // This second pass is what finds removals; the first pass only sees ids present in the
        // incoming codeplug.
        currentById.forEach { (id, oldValue) ->
            if (id !in incomingById) changes.add(CodeplugChange(entityType, id, nameSelector(oldValue), CodeplugChangeType.REMOVED))
        }
    }

    /**
     * Holds a record's type label, id and raw name so that naming checks can treat every record
     * type the same way.
     */
    private data class NamedItem(val type: String, val id: String, val name: String)
}
