/*
 * Enumerates the seven phases a cellular scan status can report.
 */
package com.selsatia.dmr.engine.cellular

enum class CellularScanPhase {
    UNAVAILABLE,
    DISCONNECTED,
    READY,
    STARTING,
    SCANNING,
    STOPPING,
    FAULT
}
