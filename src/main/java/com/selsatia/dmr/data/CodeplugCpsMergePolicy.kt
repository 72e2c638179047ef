/*
 * Reconciles a codeplug read from the CPS format with the stored one: fields that format does not
 * carry (talker alias, analog tones, privacy and emergency links, contact source and allowed call
 * types, timestamps) are reset to fixed defaults on import and then copied back from the current
 * codeplug during the merge. mergeOrReject throws IllegalStateException with a CPS_* code when the
 * merge would drop ids, orphan zones or non-empty scan lists, change the profile id, or widen a
 * contact's call type. The "modeled" projections blank those fields and set timestamps to EPOCH,
 * so equality compares only what the format carries. modeledFieldsApplied and
 * unmodeledFieldsPreserved check a persisted codeplug against those two halves.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.CallType
import com.selsatia.dmr.core.model.ChannelMode
import com.selsatia.dmr.core.model.Codeplug
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.ContactSource
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioMode
import com.selsatia.dmr.core.model.RadioProfile
import com.selsatia.dmr.core.model.RxGroupList
import com.selsatia.dmr.core.model.ScanList
import com.selsatia.dmr.core.model.Zone
import java.time.Instant

internal object CodeplugCpsMergePolicy {
    fun canonicalizeIncoming(sanitizedIncoming: Codeplug): Codeplug =
        CodeplugImportPolicy.sanitize(sanitizedIncoming).copy(
            contacts = sanitizedIncoming.contacts.map {
                // Each contact's allowed call types shrink to its own call type, which matches
                // contactModeled, so a canonical contact differs from its projection only in
                // timestamps.
                it.copy(source = ContactSource.LOCAL, allowedCallTypes = setOf(it.callType))
            },
            channels = sanitizedIncoming.channels.map { channel ->
                channel.copy(
                    talkerAlias = "",
                    emergencyProfileId = null,
                    analogRxTone = null,
                    analogTxTone = null,
                    analogSquelch = 5,
                    analogMonitorEnabled = false,
                    privacyProfileId = null,
                    timeoutPreAlertSeconds = 5,
                    gpsLoggingEnabled = false,
                    recordingEnabled = false
                )
            },
            privacyProfileMetadata = emptyList()
        )

    /**
     * A null current is taken as a first import and returned unchanged. Otherwise every id check
     * runs before anything is merged, so a rejected import builds no partial result.
     */
    fun mergeOrReject(
        current: Codeplug?,
        sanitizedIncoming: Codeplug
    ): Codeplug {
        if (current == null) return sanitizedIncoming
        check(sanitizedIncoming.profile.id == current.profile.id) { "CPS_PROFILE_ID_CHANGE_UNSAFE" }
        // Example: current channels {a, b} and incoming {a, c} throw CPS_CHANNEL_DELETION_UNSAFE,
        // because b is missing; adding c alone is allowed.
        requireNoRemovedIds("CHANNEL", current.channels.map(RadioChannel::id), sanitizedIncoming.channels.map(RadioChannel::id))
        requireNoRemovedIds("CONTACT", current.contacts.map(Contact::id), sanitizedIncoming.contacts.map(Contact::id))
        requireNoRemovedIds("RX_GROUP", current.rxGroupLists.map(RxGroupList::id), sanitizedIncoming.rxGroupLists.map(RxGroupList::id))

        // Zones absent from the incoming codeplug are kept only if no current channel still uses them.
        val incomingZoneIds = sanitizedIncoming.zones.map(Zone::id).toHashSet()
        // A zone missing from incoming is looked up against current.channels, not incoming ones,
        // so zone z1 with no current channel is kept, and z2 still used by a current channel is
        // not.
        val retainedZones = current.zones.filter { zone ->
            zone.id !in incomingZoneIds && current.channels.none { channel -> channel.zoneId == zone.id }
        }
        // Any current zone that is neither in incoming nor retained (such as z2 above) aborts the
        // merge.
        current.zones.forEach { zone ->
            check(zone.id in incomingZoneIds || zone in retainedZones) { "CPS_ZONE_DELETION_UNSAFE" }
        }

        // Scan lists absent from the incoming codeplug are kept only if they hold no channels.
        val incomingScanIds = sanitizedIncoming.scanLists.map(ScanList::id).toHashSet()
        // Only empty current scan lists can be silently dropped from incoming; they are re-added
        // below.
        val retainedScanLists = current.scanLists.filter { it.id !in incomingScanIds && it.channelIds.isEmpty() }
        current.scanLists.forEach { scanList ->
            check(scanList.id in incomingScanIds || scanList in retainedScanLists) { "CPS_SCAN_LIST_DELETION_UNSAFE" }
        }

        // associateBy keeps the last item for a duplicate id.
        val currentZones = current.zones.associateBy(Zone::id)
        val currentChannels = current.channels.associateBy(RadioChannel::id)
        val currentContacts = current.contacts.associateBy(Contact::id)
        // Items that are new in incoming pass through unmerged. Retained zones are re-sorted
        // together with incoming ones by position, while retained scan lists are only appended.
        return sanitizedIncoming.copy(
            profile = mergeProfile(current.profile, sanitizedIncoming.profile),
            zones = (sanitizedIncoming.zones.map { incoming -> currentZones[incoming.id]?.let { mergeZone(it, incoming) } ?: incoming } + retainedZones).sortedBy(Zone::position),
            channels = sanitizedIncoming.channels.map { incoming -> currentChannels[incoming.id]?.let { mergeChannel(it, incoming) } ?: incoming },
            contacts = sanitizedIncoming.contacts.map { incoming -> currentContacts[incoming.id]?.let { mergeContact(it, incoming) } ?: incoming },
            rxGroupLists = sanitizedIncoming.rxGroupLists,
            scanLists = sanitizedIncoming.scanLists + retainedScanLists,
            privacyProfileMetadata = emptyList()
        )
    }

    /**
     * sameById accepts extra persisted zones, channels, contacts and scan lists, but rx group
     * lists must match as whole maps. Scan lists are compared in full because the projection is
     * the identity.
     */
    fun modeledFieldsApplied(
        sanitizedIncoming: Codeplug,
        persisted: Codeplug?
    ): Boolean =
        persisted != null &&
            profileModeled(sanitizedIncoming.profile) == profileModeled(persisted.profile) &&
            sameById(sanitizedIncoming.zones, persisted.zones, Zone::id) { zoneModeled(it) } &&
            sameById(sanitizedIncoming.channels, persisted.channels, RadioChannel::id) { channelModeled(it) } &&
            sameById(sanitizedIncoming.contacts, persisted.contacts, Contact::id) { contactModeled(it) } &&
            sanitizedIncoming.rxGroupLists.associateBy(RxGroupList::id) == persisted.rxGroupLists.associateBy(RxGroupList::id) &&
            sameById(sanitizedIncoming.scanLists, persisted.scanLists, { it.id }) { it }

    fun unmodeledFieldsPreserved(
        baseline: Codeplug?,
        persisted: Codeplug?
    ): Boolean =
        if (baseline == null) {
            // With no baseline there is nothing to preserve, so the only requirement is that
            // something was persisted.
            persisted != null
        } else {
            // Each baseline item is matched by the last persisted item with its id, the same one
            // associateBy would pick. A missing item gives null and makes the result false.
            persisted != null &&
                baseline.profile.id == persisted.profile.id &&
                baseline.profile.privacyProfileId == persisted.profile.privacyProfileId &&
                baseline.profile.createdAt == persisted.profile.createdAt &&
                baseline.zones.all { persisted.zones.lastOrNull { zone -> zone.id == it.id }?.createdAt == it.createdAt } &&
                baseline.contacts.all { contact ->
                    persisted.contacts.lastOrNull { it.id == contact.id }?.let {
                        it.source == contact.source &&
                            it.allowedCallTypes == contact.allowedCallTypes &&
                            it.createdAt == contact.createdAt
                    } == true
                } &&
                baseline.channels.all { channel ->
                    persisted.channels.lastOrNull { it.id == channel.id }?.let {
                        channelUnmodeled(channel) == channelUnmodeled(it)
                    } == true
                }
        }

    /**
     * updatedAt stays at its current value when only unmodeled fields or timestamps differ.
     */
    private fun mergeProfile(current: RadioProfile, incoming: RadioProfile): RadioProfile =
        incoming.copy(
            privacyProfileId = current.privacyProfileId,
            createdAt = current.createdAt,
            updatedAt = preservedUpdatedAt(profileModeled(current) == profileModeled(incoming), current.updatedAt, incoming.updatedAt)
        )

    private fun mergeZone(current: Zone, incoming: Zone): Zone =
        incoming.copy(
            createdAt = current.createdAt,
            updatedAt = preservedUpdatedAt(zoneModeled(current) == zoneModeled(incoming), current.updatedAt, incoming.updatedAt)
        )

    /**
     * Example: a current contact allowed {GROUP, PRIVATE} can arrive as PRIVATE, but one allowed
     * only {GROUP} cannot. The stored set is kept rather than narrowed to the incoming type.
     */
    private fun mergeContact(current: Contact, incoming: Contact): Contact {
        check(incoming.callType in current.allowedCallTypes) { "CPS_CONTACT_CALL_TYPE_CHANGE_UNSAFE" }
        return incoming.copy(
            createdAt = current.createdAt,
            updatedAt = preservedUpdatedAt(contactModeled(current) == contactModeled(incoming), current.updatedAt, incoming.updatedAt),
            source = current.source,
            allowedCallTypes = current.allowedCallTypes
        )
    }

    private fun mergeChannel(current: RadioChannel, incoming: RadioChannel): RadioChannel {
        // A channel linked to a privacy profile may only be merged when the incoming shape passes
        // isFieldVerifiedEnhancedPrivacyShape. Channels without such a link skip this check.
        check(current.privacyProfileId == null || incoming.isFieldVerifiedEnhancedPrivacyShape()) { "CPS_PRIVACY_CHANNEL_SCOPE_CHANGE_UNSAFE" }
        return incoming.copy(
            talkerAlias = current.talkerAlias,
            emergencyProfileId = current.emergencyProfileId,
            analogRxTone = current.analogRxTone,
            analogTxTone = current.analogTxTone,
            analogSquelch = current.analogSquelch,
            analogMonitorEnabled = current.analogMonitorEnabled,
            privacyProfileId = current.privacyProfileId,
            timeoutPreAlertSeconds = current.timeoutPreAlertSeconds,
            gpsLoggingEnabled = current.gpsLoggingEnabled,
            recordingEnabled = current.recordingEnabled,
            createdAt = current.createdAt,
            updatedAt = preservedUpdatedAt(channelModeled(current) == channelModeled(incoming), current.updatedAt, incoming.updatedAt)
        )
    }

    /**
     * The privacy profile link and timestamps are cleared so they do not count as edits.
     */
    private fun profileModeled(value: RadioProfile) =
        value.copy(privacyProfileId = null, createdAt = Instant.EPOCH, updatedAt = Instant.EPOCH)

    private fun zoneModeled(value: Zone) =
        value.copy(createdAt = Instant.EPOCH, updatedAt = Instant.EPOCH)

    private fun contactModeled(value: Contact) =
        value.copy(
            createdAt = Instant.EPOCH,
            updatedAt = Instant.EPOCH,
            source = ContactSource.LOCAL,
            allowedCallTypes = setOf(value.callType)
        )

    /**
     * These defaults are the same values canonicalizeIncoming writes. If they diverged, an
     * unchanged channel would look edited and get a new updatedAt.
     */
    private fun channelModeled(value: RadioChannel) =
        value.copy(
            talkerAlias = "",
            emergencyProfileId = null,
            analogRxTone = null,
            analogTxTone = null,
            analogSquelch = 5,
            analogMonitorEnabled = false,
            privacyProfileId = null,
            timeoutPreAlertSeconds = 5,
            gpsLoggingEnabled = false,
            recordingEnabled = false,
            createdAt = Instant.EPOCH,
            updatedAt = Instant.EPOCH
        )

    /**
     * Each unmodeled field in a fixed order plus createdAt. List equality compares element by
     * element, so it compares exactly the fields that mergeChannel copies back.
     */
    private fun channelUnmodeled(value: RadioChannel): List<Any?> =
        listOf(
            value.talkerAlias,
            value.emergencyProfileId,
            value.analogRxTone,
            value.analogTxTone,
            value.analogSquelch,
            value.analogMonitorEnabled,
            value.privacyProfileId,
            value.timeoutPreAlertSeconds,
            value.gpsLoggingEnabled,
            value.recordingEnabled,
            value.createdAt
        )

    /**
     * Digital tier II, transmitting, direct simplex on one frequency, group call, time slot 1 both
     * ways.
     */
    private fun RadioChannel.isFieldVerifiedEnhancedPrivacyShape() =
        mode == RadioMode.DMR_TIER_II &&
            !receiveOnly &&
            channelMode == ChannelMode.DIRECT &&
            rxFrequencyHz == txFrequencyHz &&
            callType == CallType.GROUP &&
            receiveTimeSlot == 1 &&
            transmitTimeSlot == 1

    private fun requireNoRemovedIds(
        kind: String,
        current: List<String>,
        incoming: List<String>
    ) {
        // Hashing incoming makes each lookup constant time. Duplicate ids collapse, so a
        // duplicated current id needs only one incoming match.
        check(incoming.toHashSet().containsAll(current)) {
            "CPS_${kind}_DELETION_UNSAFE"
        }
    }

    private fun <T> sameById(
        incoming: List<T>,
        persisted: List<T>,
        id: (T) -> String,
        modeled: (T) -> Any
    ): Boolean {
        val incomingById = incoming.associateBy(id)
        val persistedById = persisted.associateBy(id)
        // Keys must be a subset: incoming {a, b} against persisted {a, b, c} passes when a and b
        // match, and incoming {a, d} fails.
        return persistedById.keys.containsAll(incomingById.keys) &&
            incomingById.all { (key, value) -> persistedById[key]?.let(modeled) == modeled(value) }
    }

    /**
     * Example: merging a zone whose projection is unchanged keeps its stored updatedAt, even if
     * incoming carries a newer instant.
     */
    private fun preservedUpdatedAt(
        unchanged: Boolean,
        current: Instant,
        incoming: Instant
    ): Instant = if (unchanged) current else incoming
}
