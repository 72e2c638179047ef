/*
 * Lists ACCEPTED and eleven other outcomes covering structure, addressing, freshness, origin and
 * transit signatures, and replay tracking.
 */
package com.selsatia.dmr.engine.mesh

/** Outcomes of mesh envelope validation. */
enum class MeshEnvelopeValidationCode {
  ACCEPTED,
  STRUCTURE_INVALID,
  ADDRESS_INVALID,
  NOT_CURRENT,
  ORIGIN_SIGNATURE_INVALID,
  ORIGIN_CREDENTIAL_BINDING_INVALID,
  TRANSIT_SIGNATURE_INVALID,
  TRANSIT_CREDENTIAL_BINDING_INVALID,
  TRANSIT_CHAIN_INVALID,
  SIGNATURE_CHECK_FAILED,
  REPLAYED,
  REPLAY_CACHE_FULL,
}
