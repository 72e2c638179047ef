/*
 * Snapshot of the selected transport and its connection state, with the availability and status
 * text of the automatic and direct runtimes.
 */
package com.selsatia.dmr

import com.selsatia.dmr.engine.api.CommunicationConnectionState
import com.selsatia.dmr.engine.api.CommunicationTransport

/**
 * Public, unlike the internal sibling types, so it can be used outside this module.
 */
data class Cj1TransportRuntimeStatus(
    val selectedTransport: CommunicationTransport,
    val selectedConnection: CommunicationConnectionState,
    val transitionInFlight: Boolean,
    val automaticRuntimeAvailable: Boolean,
    val automaticStatus: String,
    val directRuntimeAvailable: Boolean,
    val directStatus: String,
)
