/*
 * Enumerates the phases a MeshCoordinationStatus reports, from CJ1 RF primary to closed.
 */
package com.selsatia.dmr.engine.mesh

enum class MeshCoordinationPhase {
    CJ1_RF_PRIMARY,
    VERIFYING,
    SELECTED_READY,
    UNAVAILABLE,
    CLOSED,
}
