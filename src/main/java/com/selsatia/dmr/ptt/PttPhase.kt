/*
 * Phases of the PTT state machine driven by PttCoordinator.
 */
package com.selsatia.dmr.ptt

enum class PttPhase {
    ARMED,
    DEBOUNCING,
    STARTING,
    TRANSMITTING,
    STOPPING,
    RELEASE_TO_ARM,
    FAULT,
}
