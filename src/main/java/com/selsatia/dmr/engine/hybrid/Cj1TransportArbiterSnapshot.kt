/*
 * Immutable record of transport arbiter state; the nullable fields hold the transition, deferred
 * target and diagnostic code.
 */
package com.selsatia.dmr.engine.hybrid

data class Cj1TransportArbiterSnapshot(
    val selected: Cj1WideAreaTransport,
    val automaticEnabled: Boolean,
    val keyedCallActive: Boolean,
    val transition: Cj1TransportTransition?,
    val deferredTarget: Cj1WideAreaTransport?,
    val lastDiagnosticCode: String?,
)
