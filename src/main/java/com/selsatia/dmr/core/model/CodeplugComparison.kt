/*
 * Wraps a list of codeplug changes and derives a count for each change type from it.
 */
package com.selsatia.dmr.core.model

data class CodeplugComparison(
    val changes: List<CodeplugChange>,
) {
    /**
     * Counts are not stored; each read scans the whole list again.
     */
    val addedCount: Int get() = changes.count { it.changeType == CodeplugChangeType.ADDED }
    val removedCount: Int get() = changes.count { it.changeType == CodeplugChangeType.REMOVED }
    val changedCount: Int get() = changes.count { it.changeType == CodeplugChangeType.CHANGED }
}
