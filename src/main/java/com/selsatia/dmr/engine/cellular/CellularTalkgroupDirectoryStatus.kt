/*
 * Pairs a directory phase and code with entries, empty by default.
 */
package com.selsatia.dmr.engine.cellular

data class CellularTalkgroupDirectoryStatus(
    val phase: CellularTalkgroupDirectoryPhase,
    val code: String,
    val entries: List<CellularTalkgroupDirectoryEntry> = emptyList(),
)
