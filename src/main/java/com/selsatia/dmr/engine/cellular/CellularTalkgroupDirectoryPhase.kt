/*
 * Enumerates the six phases a talkgroup directory can report.
 */
package com.selsatia.dmr.engine.cellular

enum class CellularTalkgroupDirectoryPhase {
    UNAVAILABLE,
    IDLE,
    LOADING,
    READY,
    MUTATING,
    FAULT,
}
