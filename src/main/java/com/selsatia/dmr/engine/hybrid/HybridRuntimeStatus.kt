/*
 * Snapshot of the hybrid runtime: gate status, selection mode, and the chosen transport with its
 * connection state, plus defaults meaning no transition, no PTT owner and no diagnostic code.
 */
package com.selsatia.dmr.engine.hybrid

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationTransport

data class HybridRuntimeStatus(
    val gate: HybridAutomaticGateStatus,
    val mode: HybridSelectionMode,
    val selectedTransport: CommunicationTransport,
    val selectedConnection: CommunicationConnectionState,
    val transitionInFlight: Boolean = false,
    val pttOwnerTransport: CommunicationTransport? = null,
    val lastDiagnosticCode: String? = null,
)
