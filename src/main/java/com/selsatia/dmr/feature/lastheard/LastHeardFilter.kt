/*
 * Choices for narrowing the last-heard list, each with a label; filterLastHeardEntries gives each
 * one its meaning.
 */
package com.selsatia.dmr.feature.lastheard

enum class LastHeardFilter(val displayName: String) {
    ALL("All"),
    SAVED("Saved"),
    UNSAVED("Unsaved"),
    RF("RF"),
    NETWORK("Network"),
}
