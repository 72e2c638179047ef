package com.selsatia.dmr.data

/**
 * Read-only preview counts comparing an incoming collection with the stored one.
 */
data class CodeplugCollectionDiff(
    val incomingTotal: Int,
    val added: Int,
    val changed: Int,
    val removed: Int,
) {
    /**
     * Removed entries are not in incomingTotal: 10 incoming, 3 added, 2 changed gives 5.
     */
    val unchanged: Int
        get() = incomingTotal - added - changed
    val hasChanges: Boolean
        get() = added > 0 || changed > 0 || removed > 0
}
