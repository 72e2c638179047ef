/*
 * Status snapshot pairing a phase with a code; event and receipt IDs are optional.
 */
package com.selsatia.dmr.engine.cellular

data class CellularEmergencyStatus(val phase: CellularEmergencyPhase, val code: String, val eventId: String? = null, val receiptId: String? = null)
