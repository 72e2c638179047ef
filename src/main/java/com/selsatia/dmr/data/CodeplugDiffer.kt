/*
 * Compares a current codeplug with an incoming one and counts, per collection, how many entries
 * are added, changed or removed. preview runs collectionDiff over the profile, zones, channels,
 * contacts, RX group lists and scan lists, each keyed by its id. It also counts the non-null
 * privacyProfileId values on the current profile and channels, which is zero when there is no
 * current codeplug. samePersistedConfiguration reuses preview as an equality test.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.Codeplug
import com.selsatia.dmr.core.model.Contact
import com.selsatia.dmr.core.model.RadioChannel
import com.selsatia.dmr.core.model.RadioProfile
import com.selsatia.dmr.core.model.RxGroupList
import com.selsatia.dmr.core.model.ScanList
import com.selsatia.dmr.core.model.Zone
import java.time.Instant

object CodeplugDiffer {
    fun preview(
        current: Codeplug?,
        incoming: Codeplug,
        incomingPrivacyAssignmentsRemoved: Int = 0,
        incomingPrivacyMetadataDiscarded: Int = 0,
        localConfigurationChangedSincePreview: Boolean = false
    ): CodeplugImportPreview =
        CodeplugImportPreview(
            profileName = incoming.profile.name,
            exportedAt = incoming.exportedAt,
            profiles = collectionDiff(current?.let { listOf(it.profile) }.orEmpty(), listOf(incoming.profile), RadioProfile::id) {
                // Both sides get createdAt and updatedAt set to EPOCH, so an entry that differs
                // only in its timestamps does not count as changed.
                it.copy(createdAt = EPOCH, updatedAt = EPOCH)
            },
            zones = collectionDiff(current?.zones.orEmpty(), incoming.zones, Zone::id) {
                it.copy(createdAt = EPOCH, updatedAt = EPOCH)
            },
            channels = collectionDiff(current?.channels.orEmpty(), incoming.channels, RadioChannel::id) {
                it.copy(createdAt = EPOCH, updatedAt = EPOCH)
            },
            contacts = collectionDiff(current?.contacts.orEmpty(), incoming.contacts, Contact::id) {
                it.copy(createdAt = EPOCH, updatedAt = EPOCH)
            },
            rxGroups = collectionDiff(current?.rxGroupLists.orEmpty(), incoming.rxGroupLists, RxGroupList::id),
            scanLists = collectionDiff(current?.scanLists.orEmpty(), incoming.scanLists, ScanList::id),
            existingPrivacyAssignmentsCleared = (listOfNotNull(current?.profile?.privacyProfileId) +
                    current?.channels.orEmpty().mapNotNull { it.privacyProfileId }).size,
            incomingPrivacyAssignmentsRemoved = incomingPrivacyAssignmentsRemoved,
            incomingPrivacyMetadataDiscarded = incomingPrivacyMetadataDiscarded,
            localConfigurationChangedSincePreview = localConfigurationChangedSincePreview
        )

    /**
     * Returns true when both are null and false when only one is null.
     */
    fun samePersistedConfiguration(left: Codeplug?, right: Codeplug?): Boolean {
        if (left == null || right == null) return left == right
        val preview = preview(left, right)
        // The size checks catch duplicate ids. For example, left zones [a] and right zones [a, a']
        // with the same id collapse to one key with no change, but incomingTotal 2 differs from 1.
        return !preview.hasConfigurationChanges &&
                preview.profiles.incomingTotal == 1 &&
                preview.zones.incomingTotal == left.zones.size &&
                preview.channels.incomingTotal == left.channels.size &&
                preview.contacts.incomingTotal == left.contacts.size &&
                preview.rxGroups.incomingTotal == left.rxGroupLists.size &&
                preview.scanLists.incomingTotal == left.scanLists.size
    }

    /**
     * associateBy keeps the last entry for a repeated id, so duplicates count once in added,
     * changed and removed, while incomingTotal counts every entry. Current {a, b} and incoming
     * {b', c} give added 1, changed 1 and removed 1.
     */
    private fun <T> collectionDiff(
        current: List<T>,
        incoming: List<T>,
        id: (T) -> String,
        normalized: (T) -> Any? = { it }
    ): CodeplugCollectionDiff {
        val currentById = current.associateBy(id)
        val incomingById = incoming.associateBy(id)
        return CodeplugCollectionDiff(
            incomingTotal = incoming.size,
            added = incomingById.keys.count { it !in currentById },
            // Only entries present on both sides can count as changed.
            changed = incomingById.count { (key, value) ->
                currentById[key]?.let { normalized(it) != normalized(value) } == true
            },
            removed = currentById.keys.count { it !in incomingById }
        )
    }

    /**
     * Fixed timestamp used only to normalize entries before comparison.
     */
    private val EPOCH: Instant = Instant.EPOCH
}
