/*
 * Each value names the first check a frame failed, returned inside a Rejected result.
 */
package com.selsatia.dmr.engine.mesh

/** Stable, non-secret diagnostics for authentication failures. */
enum class LiveMeshWireRejectCode {
    STRUCTURE_INVALID,
    NOT_CURRENT,
    PAYLOAD_HASH_INVALID,
    IDENTITY_UNKNOWN,
    IDENTITY_BINDING_INVALID,
    SIGNATURE_INVALID,
    TRANSIT_CHAIN_INVALID,
    REPLAYED,
    ROUTE_EPOCH_ROLLBACK,
}
