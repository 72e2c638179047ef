/*
 * Sealed set of two cellular audio events; each carries a session epoch and a diagnostic code
 * string.
 */
package com.selsatia.dmr.engine.cellular

sealed interface CellularAudioEvent {
    data class Fault(val sessionEpoch: Long, val diagnosticCode: String) : CellularAudioEvent
    data class UnkeyStateUnknown(val sessionEpoch: Long, val diagnosticCode: String) : CellularAudioEvent
}
