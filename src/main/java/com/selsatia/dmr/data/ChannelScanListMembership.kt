/*
 * Computes, without touching storage, how one channel's scan-list change affects the previous and
 * new lists. After checking preconditions, it cleans each affected list against known channels,
 * moves the channel, cleans it again, and sorts it into deletion if empty, upsert if it differs
 * from the stored list, or no action otherwise. No other lists are examined.
 */
package com.selsatia.dmr.data

import com.selsatia.dmr.core.model.ScanList

/**
 * Calculates deterministic membership mutations for one channel.
 */
internal object ChannelScanListMembership {
    fun reconcile(
        channelId: String,
        previousScanListId: String?,
        newScanListId: String?,
        scanLists: List<ScanList>,
        knownChannelIds: Set<String>,
    ): ScanListMembershipPlan {
        require(channelId in knownChannelIds) {
            "The channel being saved must be included in the known channel IDs."
        }
        // Duplicate IDs would make the filter below process one ID twice, giving conflicting
        // upserts.
        require(scanLists.map(ScanList::id).distinct().size == scanLists.size) {
            "Stored scan-list IDs must be unique."
        }
        // A null newScanListId is allowed and means the channel leaves its previous list without
        // joining another.
        require(newScanListId == null || scanLists.any { it.id == newScanListId }) {
            "The selected scan list no longer exists."
        }

        // If previous and new are equal they collapse into one entry; if both are null the plan is
        // empty.
        val affectedScanListIds = setOfNotNull(previousScanListId, newScanListId)
        val changedScanLists = mutableListOf<ScanList>()
        val deletedScanListIds = mutableSetOf<String>()

        scanLists.filter { it.id in affectedScanListIds }.forEach { original ->
            var updated = original.withValidDistinctMembers(knownChannelIds)
            // When previous equals new, the channel is not removed, only made sure to be present.
            if (original.id == previousScanListId && previousScanListId != newScanListId) {
                updated = updated.withoutChannel(channelId)
            }
            if (original.id == newScanListId) {
                updated = updated.withChannel(channelId)
            }
            updated = updated.withValidDistinctMembers(knownChannelIds)
            // An emptied list is deleted even if nothing changed. For example, a stored list whose
            // members are all unknown channels ends up in deleteIds.
            if (updated.channelIds.isEmpty()) {
                deletedScanListIds += updated.id
            } else if (updated != original) {
                changedScanLists += updated
            }
        }

        return ScanListMembershipPlan(
            upserts = changedScanLists,
            deleteIds = deletedScanListIds,
        )
    }
}
