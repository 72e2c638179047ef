/*
 * Describes a pending codeplug import: one diff per collection plus counts of privacy assignments
 * and metadata the import clears, removes or discards.
 */
package com.selsatia.dmr.data

import java.time.Instant

data class CodeplugImportPreview(
    val profileName: String,
    val exportedAt: Instant,
    val profiles: CodeplugCollectionDiff,
    val zones: CodeplugCollectionDiff,
    val channels: CodeplugCollectionDiff,
    val contacts: CodeplugCollectionDiff,
    val rxGroups: CodeplugCollectionDiff,
    val scanLists: CodeplugCollectionDiff,
    val existingPrivacyAssignmentsCleared: Int,
    val incomingPrivacyAssignmentsRemoved: Int,
    val incomingPrivacyMetadataDiscarded: Int,
    val localConfigurationChangedSincePreview: Boolean = false,
) {
    /**
     * True when any of the six collection diffs has changes; the privacy counts and the
     * local-change flag are ignored.
     */
    val hasConfigurationChanges: Boolean
        get() = listOf(profiles, zones, channels, contacts, rxGroups, scanLists)
            .any(CodeplugCollectionDiff::hasChanges)
}
