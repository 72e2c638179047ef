/*
 * A read-only view of fence state; the defaults mean idle, no owner, zero leases and no
 * diagnostic.
 */
package com.selsatia.dmr.ptt

public data class TransportPttFenceSnapshot(
    val phase: TransportPttFencePhase = TransportPttFencePhase.IDLE,
    val owner: TransportPttOwner? = null,
    val leaseCount: Int = 0,
    val diagnosticCode: String? = null,
)
